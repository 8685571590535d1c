package play.me.hihello.app.data.repository

import com.google.firebase.auth.FirebaseAuth
import play.me.hihello.app.data.api.ApiService
import play.me.hihello.app.data.models.AccountAppPassword
import play.me.hihello.app.data.models.AccountAppPasswordCreated
import play.me.hihello.app.data.models.FirebaseCallResult
import play.me.hihello.app.data.models.FirestoreCallResult
import play.me.hihello.app.data.models.HiHelloAccount
import play.me.hihello.app.data.models.SupportRequestModel
import play.me.hihello.app.data.models.api.FirebaseRequest
import play.me.hihello.app.data.models.api.account.OnboardingRequestModel
import play.me.hihello.app.data.models.api.contact.ExportContactsResponseDataModel
import play.me.hihello.app.data.provider.await
import play.me.hihello.app.presentation.ui.models.v2.CardModel

/** The account: its document as FirestoreSuccess/FirestoreError, its functions as FirebaseSuccess/FirebaseError. */
class AccountRepository(private val api: ApiService, private val auth: FirebaseAuth) {

    suspend fun getAccount(): FirestoreCallResult<HiHelloAccount> = firestoreCall { api.getAccount(EMPTY).result }

    /** Sets the account's CardDAV option: show emoji in field names. */
    suspend fun setEmojifiedFieldName(emojified: Boolean): FirestoreCallResult<HiHelloAccount> =
        firestoreCall { api.updateAccountOptions(FirebaseRequest(HiHelloAccount.CardDavOptions(emojified))).result }

    /** Creates the account's first card; with a link's token it also exchanges with that card. */
    suspend fun onboard(request: OnboardingRequestModel): FirebaseCallResult<CardModel> =
        firebaseCall { api.onboard(FirebaseRequest(request)).result.card.toCardModel() }

    /**
     * Deletes the user from the sign-in service (which may refuse with
     * FirebaseAuthRecentLoginRequiredException, deleting nothing), then its data; answers its email.
     */
    suspend fun deleteAccount(): FirebaseCallResult<String> = firebaseCall {
        val user = checkNotNull(auth.currentUser) { "No signed-in user" }
        val authorization = "Bearer " + user.getIdToken(false).await().token
        user.delete().await()
        api.deleteAccount(authorization, EMPTY)
        user.email.orEmpty()
    }

    suspend fun exportContacts(): FirebaseCallResult<ExportContactsResponseDataModel> = firebaseCall { api.exportContacts(EMPTY).result }

    suspend fun getAppPasswords(): FirebaseCallResult<List<AccountAppPassword>> = firebaseCall { api.getAppPasswords(EMPTY).result.passwords }

    suspend fun createAppPassword(label: String): FirebaseCallResult<AccountAppPasswordCreated> =
        firebaseCall { api.createAppPassword(FirebaseRequest(AccountAppPassword(label = label))).result }

    /** Answers the passwords that are left. */
    suspend fun deleteAppPassword(password: AccountAppPassword): FirebaseCallResult<List<AccountAppPassword>> =
        firebaseCall { api.deleteAppPassword(FirebaseRequest(password)).result.passwords }

    suspend fun sendSupportMessage(message: SupportRequestModel): FirebaseCallResult<SupportRequestModel> =
        firebaseCall { api.sendSupportMessage(FirebaseRequest(message)); message }
}
