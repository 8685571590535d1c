/*
 * Closed base type for contact-list entries, such as ContactListModel.
 */
package play.me.hihello.app.presentation.ui.models

sealed class ContactListItem
