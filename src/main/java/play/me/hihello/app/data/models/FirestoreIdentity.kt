/*
 * Holds an identity's name, colour code, sort order, model version and public flag. The class is
 * open, so it can be subclassed.
 */
package play.me.hihello.app.data.models

import android.support.annotation.IntDef

open class FirestoreIdentity(
        val name: String = "",
        val color: Int? = TOMATO,
        val order: Int = 0,
        val model_version: Int = 0,
        val public: Boolean = false) : BaseFirestoreModel() {

    companion object {
        const val TOMATO = 0
        const val TANGERINE = 1
        const val BANANA = 2
        const val THYME = 3
        const val BEACH = 4
        const val SKY = 5
        const val JEANS = 6
        const val VIOLET = 7
        const val DOUGHNUT = 8
        const val GRAVEL = 9
    }

    /**
     * Source-only lint check over the ten colour codes 0 to 9; the color property is nullable and
     * defaults to TOMATO.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(TOMATO, TANGERINE, BANANA, THYME, BEACH, SKY, JEANS, VIOLET, DOUGHNUT, GRAVEL)
    annotation class IdentityColor
}
