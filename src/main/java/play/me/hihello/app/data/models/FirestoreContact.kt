/*
 * Holds one contact record: the identity it refers to, when it was added, integer card attribute
 * codes and how the contact was obtained.
 */
package play.me.hihello.app.data.models

import android.support.annotation.IntDef

class FirestoreContact(
        val associated_identity_id: String = "",
        val added_at: Long = 0,
        val card_attributes: Map<String, Int> = emptyMap(),
        val source: Int = NEARBY,
        val model_version: Int = 1,
        val live_contact: Boolean = true) : BaseFirestoreModel() {

    /**
     * SOURCE retention makes this a lint-only check that is dropped from compiled code; source
     * defaults to NEARBY (0).
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(SCAN, NEARBY, MANUAL)
    annotation class ContactSource

    companion object {
        const val NEARBY = 0
        const val MANUAL = 1
        const val SCAN = 2
    }
}
