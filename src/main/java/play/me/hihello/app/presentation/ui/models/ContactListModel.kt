/*
 * A contact-list entry that wraps a single contact.
 */
package play.me.hihello.app.presentation.ui.models

import play.me.hihello.app.presentation.ui.models.v2.ContactModel

class ContactListModel(val contactModel: ContactModel) : ContactListItem()
