package play.me.hihello.app.data.repository

import play.me.hihello.app.data.api.ApiService
import play.me.hihello.app.data.models.FirebaseCallResult
import play.me.hihello.app.data.models.api.FirebaseRequest
import play.me.hihello.app.data.models.api.contact.ContactHealingRequest
import play.me.hihello.app.data.models.api.contact.ContactHealingResponseDataModel
import play.me.hihello.app.data.models.api.contact.DeleteContactRequest
import play.me.hihello.app.data.models.api.contact.UpdateAssociatedIdRequest
import play.me.hihello.app.data.models.api.contact.UpdateContactInputWrapper
import play.me.hihello.app.presentation.ui.models.v2.ContactModel

/** The account's contacts as ContactModel: FirebaseSuccess/FirebaseError. */
class ContactRepository(private val api: ApiService) {

    suspend fun getContacts(): FirebaseCallResult<List<ContactModel>> = firebaseCall { api.toContactModels(api.getContacts(EMPTY).result.contacts) }

    suspend fun updateContact(contact: ContactModel): FirebaseCallResult<ContactModel> = firebaseCall {
        api.toContactModels(listOf(api.updateContact(FirebaseRequest(UpdateContactInputWrapper(contact.toUpdateInput(), contact.id))).result.contact)).first()
    }

    /** Answers the deleted contact's id. */
    suspend fun deleteContact(id: String): FirebaseCallResult<String> = firebaseCall { api.deleteContact(FirebaseRequest(DeleteContactRequest(id))); id }

    /** Sets which of the account's cards the contact was given. */
    suspend fun updateAssociatedId(contactId: String, cardId: String): FirebaseCallResult<ContactModel> = firebaseCall {
        api.toContactModels(listOf(api.updateAssociatedId(FirebaseRequest(UpdateAssociatedIdRequest(contactId, cardId))).result.contact)).first()
    }

    /** Asks for the contact's current card: status 1 when it was taken at once, 0 while the request waits. */
    suspend fun healContact(id: String): FirebaseCallResult<ContactHealingResponseDataModel.HealingRequest> =
        firebaseCall { api.healContact(FirebaseRequest(ContactHealingRequest(id))).result.healing_request }
}
