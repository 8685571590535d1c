/*
 * A deep-link outcome that carries the id of a contact.
 */
package play.me.hihello.app.presentation.ui.models

data class CardTranscriptionSuccessModel(
    val contactId: String
) : DeepLinkModel()
