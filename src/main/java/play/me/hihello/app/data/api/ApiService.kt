/*
 * Declares every call the app makes to its server, grouped by area: account, cards, contacts,
 * share and exchange, and card scans. Each function suspends and is called by a repository inside
 * firebaseCall or firestoreCall. A failed request, which Retrofit raises as an exception such as
 * HttpException, therefore ends as an error result rather than a crash. ExchangeRepository also
 * turns an HTTP 404 from the link-based share and exchange calls into InvalidShareLinkException.
 */
package play.me.hihello.app.data.api

import okhttp3.RequestBody
import play.me.hihello.app.data.models.AccountAppPassword
import play.me.hihello.app.data.models.AccountAppPasswordCreated
import play.me.hihello.app.data.models.AccountAppPasswords
import play.me.hihello.app.data.models.CardScanAccountStatus
import play.me.hihello.app.data.models.HiHelloAccount
import play.me.hihello.app.data.models.ImgixResponse
import play.me.hihello.app.data.models.SupportRequestModel
import play.me.hihello.app.data.models.api.EmptyRequest
import play.me.hihello.app.data.models.api.EmptyResponse
import play.me.hihello.app.data.models.api.FirebaseRequest
import play.me.hihello.app.data.models.api.FirebaseResponse
import play.me.hihello.app.data.models.api.account.AssociateMessagingRegistrationDataModel
import play.me.hihello.app.data.models.api.account.AssociateMessagingRegistrationRequestModel
import play.me.hihello.app.data.models.api.account.OnboardingRequestModel
import play.me.hihello.app.data.models.api.cardscanjob.CardScanJobResponseDataModel
import play.me.hihello.app.data.models.api.cardscanjob.CreateCardScanJobRequest
import play.me.hihello.app.data.models.api.contact.ContactHealingRequest
import play.me.hihello.app.data.models.api.contact.ContactHealingResponseDataModel
import play.me.hihello.app.data.models.api.contact.DeleteContactRequest
import play.me.hihello.app.data.models.api.contact.ExportContactsResponseDataModel
import play.me.hihello.app.data.models.api.contact.SharedCardForAppRequest
import play.me.hihello.app.data.models.api.contact.UnifiedContactModelWrapper
import play.me.hihello.app.data.models.api.contact.UnifiedContactModels
import play.me.hihello.app.data.models.api.contact.UpdateAssociatedIdRequest
import play.me.hihello.app.data.models.api.contact.UpdateContactInputWrapper
import play.me.hihello.app.data.models.api.identity.AddCardInputWrapper
import play.me.hihello.app.data.models.api.identity.CardIdentities
import play.me.hihello.app.data.models.api.identity.CardIdentity
import play.me.hihello.app.data.models.api.identity.DeleteCardRequest
import play.me.hihello.app.data.models.api.identity.ShareCardByEmailRequest
import play.me.hihello.app.data.models.api.identity.ShareToExchangeTokenDataModel
import play.me.hihello.app.data.models.api.identity.ShareToExchangeTokenRequest
import play.me.hihello.app.data.models.api.identity.UpdateCardInputWrapper
import play.me.hihello.app.data.models.api.identity.UpdateCardOrderRequest
import play.me.hihello.app.data.models.api.sharetoken.ShareToExchangeIdentityTokenDataModel
import play.me.hihello.app.data.models.api.sharetoken.ShareTokenRequest
import play.me.hihello.app.data.models.api.sharetoken.ShareTokenResponse
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The app's server functions: one POST each, the body wrapped as {"data": ...} and the answer as
 * {"result": ...}. The signed-in user's token is added as the Authorization header (see dataModule).
 */
interface ApiService {
    // account
    @POST("getAccount") suspend fun getAccount(@Body body: FirebaseRequest<EmptyRequest>): FirebaseResponse<HiHelloAccount>
    /**
     * Sends only the CardDAV options but answers the whole account, which setEmojifiedFieldName
     * hands back unchanged.
     */
    @POST("updateAccountOptions") suspend fun updateAccountOptions(@Body body: FirebaseRequest<HiHelloAccount.CardDavOptions>): FirebaseResponse<HiHelloAccount>
    /**
     * The answer wraps the created card, and AccountRepository.onboard turns that card into a
     * CardModel.
     */
    @POST("onboard") suspend fun onboard(@Body body: FirebaseRequest<OnboardingRequestModel>): FirebaseResponse<CardIdentity>
    /** Takes the token itself: the user it names is deleted from the sign-in service first. */
    @POST("deleteAccount") suspend fun deleteAccount(@Header("Authorization") authorization: String, @Body body: FirebaseRequest<EmptyRequest>): FirebaseResponse<EmptyResponse>
    /**
     * The result goes to the caller as it comes.
     */
    @POST("exportContacts") suspend fun exportContacts(@Body body: FirebaseRequest<EmptyRequest>): FirebaseResponse<ExportContactsResponseDataModel>
    /**
     * FcmDataSource sends this device's id with the messaging token and keeps only the token from
     * the answer.
     */
    @POST("associateMessagingRegistration") suspend fun associateMessagingRegistration(@Body body: FirebaseRequest<AssociateMessagingRegistrationRequestModel>): FirebaseResponse<AssociateMessagingRegistrationDataModel>
    /**
     * AccountRepository keeps only the passwords list from the answer.
     */
    @POST("getAppPasswords") suspend fun getAppPasswords(@Body body: FirebaseRequest<EmptyRequest>): FirebaseResponse<AccountAppPasswords>
    /**
     * The request carries only a label, and the answer is a different type from the list that the
     * other password calls return.
     */
    @POST("createAppPassword") suspend fun createAppPassword(@Body body: FirebaseRequest<AccountAppPassword>): FirebaseResponse<AccountAppPasswordCreated>
    /**
     * Answers the passwords left after the deletion, so the caller needs no second
     * getAppPasswords.
     */
    @POST("deleteAppPassword") suspend fun deleteAppPassword(@Body body: FirebaseRequest<AccountAppPassword>): FirebaseResponse<AccountAppPasswords>
    /**
     * The answer carries nothing, so sendSupportMessage answers the message it sent.
     */
    @POST("sendSupportMessage") suspend fun sendSupportMessage(@Body body: FirebaseRequest<SupportRequestModel>): FirebaseResponse<EmptyResponse>

    // cards
    @POST("getCards") suspend fun getCards(@Body body: FirebaseRequest<EmptyRequest>): FirebaseResponse<CardIdentities>
    /**
     * Both addCard and updateCard answer the saved card, which CardRepository converts back to a
     * CardModel.
     */
    @POST("addCard") suspend fun addCard(@Body body: FirebaseRequest<AddCardInputWrapper>): FirebaseResponse<CardIdentity>
    /**
     * The input also carries the signed-in user's id, which CardRepository.updateCard adds.
     */
    @POST("updateCard") suspend fun updateCard(@Body body: FirebaseRequest<UpdateCardInputWrapper>): FirebaseResponse<CardIdentity>
    /**
     * Nothing useful comes back, so CardRepository answers the id it was given.
     */
    @POST("deleteCard") suspend fun deleteCard(@Body body: FirebaseRequest<DeleteCardRequest>): FirebaseResponse<EmptyResponse>
    /**
     * Answers all of the account's cards, so the caller can replace its whole list in one step.
     */
    @POST("updateCardOrder") suspend fun updateCardOrder(@Body body: FirebaseRequest<UpdateCardOrderRequest>): FirebaseResponse<CardIdentities>

    /** The image's bytes as the body (its type as Content-Type); the answer holds its URL. */
    @POST("uploadImage") suspend fun uploadImage(@Body image: RequestBody): FirebaseResponse<ImgixResponse>

    // contacts
    @POST("getContacts") suspend fun getContacts(@Body body: FirebaseRequest<EmptyRequest>): FirebaseResponse<UnifiedContactModels>
    /**
     * The contact in the answer is converted with a second request, getCards, to name the card it
     * was given.
     */
    @POST("updateContact") suspend fun updateContact(@Body body: FirebaseRequest<UpdateContactInputWrapper>): FirebaseResponse<UnifiedContactModelWrapper>
    /**
     * As with deleteCard, the repository answers the id it sent.
     */
    @POST("deleteContact") suspend fun deleteContact(@Body body: FirebaseRequest<DeleteContactRequest>): FirebaseResponse<EmptyResponse>
    /**
     * Answers the changed contact, converted the same way as for updateContact.
     */
    @POST("updateAssociatedId") suspend fun updateAssociatedId(@Body body: FirebaseRequest<UpdateAssociatedIdRequest>): FirebaseResponse<UnifiedContactModelWrapper>
    /**
     * Only the healing_request from the answer reaches the caller.
     */
    @POST("healContact") suspend fun healContact(@Body body: FirebaseRequest<ContactHealingRequest>): FirebaseResponse<ContactHealingResponseDataModel>

    // share and exchange
    @POST("getShareToken") suspend fun getShareToken(@Body body: FirebaseRequest<ShareTokenRequest>): FirebaseResponse<ShareTokenResponse>
    /**
     * ExchangeRepository turns a 404 here into InvalidShareLinkException, as it does for exchange,
     * ignoreExchangeRequest and shareCardByEmail.
     */
    @POST("getSharedCard") suspend fun getSharedCard(@Body body: FirebaseRequest<SharedCardForAppRequest>): FirebaseResponse<UnifiedContactModelWrapper>
    /**
     * Shares its request type with ignoreExchangeRequest, which fills only the secret, with a
     * pending request's id.
     */
    @POST("exchange") suspend fun exchange(@Body body: FirebaseRequest<ShareToExchangeTokenRequest>): FirebaseResponse<UnifiedContactModelWrapper>
    /**
     * This call has no 404 mapping because no link is involved, so any failure stays a
     * FirebaseError with its original exception.
     */
    @POST("getExchangeRequests") suspend fun getExchangeRequests(@Body body: FirebaseRequest<EmptyRequest>): FirebaseResponse<ShareToExchangeIdentityTokenDataModel>
    @POST("ignoreExchangeRequest") suspend fun ignoreExchangeRequest(@Body body: FirebaseRequest<ShareToExchangeTokenRequest>): FirebaseResponse<ShareToExchangeTokenDataModel>
    /**
     * The answer is dropped, and the repository answers the request it sent.
     */
    @POST("shareCardByEmail") suspend fun shareCardByEmail(@Body body: FirebaseRequest<ShareCardByEmailRequest>): FirebaseResponse<EmptyResponse>

    // scan
    @POST("getCardScanStatus") suspend fun getCardScanStatus(@Body body: FirebaseRequest<EmptyRequest>): FirebaseResponse<CardScanAccountStatus>
    @POST("createCardScanJob") suspend fun createCardScanJob(@Body body: FirebaseRequest<CreateCardScanJobRequest>): FirebaseResponse<CardScanJobResponseDataModel>
    /**
     * Answers the same status type as getCardScanStatus.
     */
    @POST("requestMoreScans") suspend fun requestMoreScans(@Body body: FirebaseRequest<EmptyRequest>): FirebaseResponse<CardScanAccountStatus>
}
