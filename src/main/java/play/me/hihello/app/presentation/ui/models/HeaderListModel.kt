/*
 * A contact-list row whose only content is the header's display text.
 */
package play.me.hihello.app.presentation.ui.models

class HeaderListModel(
    val text: String
) : ContactListItem()
