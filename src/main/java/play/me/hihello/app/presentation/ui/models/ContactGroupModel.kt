/*
 * Holds a titled group of contacts for display. groupType defaults to TYPE_ALL, and groupCount is
 * kept as ready-made text rather than a number.
 */
package play.me.hihello.app.presentation.ui.models

import play.me.hihello.app.presentation.ui.models.v2.ContactModel

data class ContactGroupModel(
    val contactModels: List<ContactModel>,
    val groupTitle: String,
    val groupCount: String,
    val groupTitleRes: Int? = null,
    val groupType: String = TYPE_ALL
) {
    companion object {
        const val TYPE_ALL = "all_contacts"
        const val TYPE_SCANNED = "scanned_contacts"
    }
}
