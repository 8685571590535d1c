package play.me.hihello.app.data.repository

import play.me.hihello.app.data.api.ApiService
import play.me.hihello.app.data.exception.InvalidShareLinkException
import play.me.hihello.app.data.models.FirebaseCallResult
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.api.FirebaseRequest
import play.me.hihello.app.data.models.api.contact.SharedCardForAppRequest
import play.me.hihello.app.data.models.api.identity.ShareCardByEmailRequest
import play.me.hihello.app.data.models.api.identity.ShareToExchangeTokenDataModel
import play.me.hihello.app.data.models.api.identity.ShareToExchangeTokenRequest
import play.me.hihello.app.data.models.api.sharetoken.ShareToExchangeIdentityTokenDataModel.ShareToExchangeIdentityToken
import play.me.hihello.app.data.models.api.sharetoken.ShareTokenDataModel
import play.me.hihello.app.data.models.api.sharetoken.ShareTokenRequest
import play.me.hihello.app.data.provider.SessionDataProvider
import play.me.hihello.app.presentation.ui.models.v2.ContactModel
import retrofit2.HttpException

/**
 * Sharing and exchanging cards: FirebaseSuccess/FirebaseError, where a link (or nearby token)
 * that the server doesn't know is FirebaseError(InvalidShareLinkException). A link is a share
 * token's share_url, "<server>share?public_id=<card's public id>&secret=<token's secret>"; a
 * public card's public_url leaves the secret out. A pending exchange request is named by its id
 * in place of the secret.
 */
class ExchangeRepository(private val api: ApiService, private val session: SessionDataProvider) {

    /** The card's share token: its share_url is the link to share and to show as QR code. */
    suspend fun getShareToken(cardId: String): FirebaseCallResult<ShareTokenDataModel> =
        firebaseCall { api.getShareToken(FirebaseRequest(ShareTokenRequest(session.deviceId, identity_id = cardId))).result.token }

    suspend fun shareCardByEmail(request: ShareCardByEmailRequest): FirebaseCallResult<ShareCardByEmailRequest> =
        link { api.shareCardByEmail(FirebaseRequest(request)); request }

    /** The card a link shows, as the contact it would become; its accountId is the card owner's. */
    suspend fun getSharedCard(publicId: String?, secret: String?): FirebaseCallResult<ContactModel> =
        link { api.getSharedCard(FirebaseRequest(SharedCardForAppRequest(publicId, secret))).result.contact.toContactModel(listOf()) }

    /** Gives the account's card [cardId] for the one a link shows (or accepts a request); answers the new contact. */
    suspend fun exchange(publicId: String?, secret: String?, cardId: String): FirebaseCallResult<ContactModel> = link {
        api.toContactModels(listOf(api.exchange(FirebaseRequest(ShareToExchangeTokenRequest(secret, publicId, cardId))).result.contact)).first()
    }

    /** The account's pending exchange requests: who asked (name, photo_url) and when. */
    suspend fun getExchangeRequests(): FirebaseCallResult<List<ShareToExchangeIdentityToken>> =
        firebaseCall { api.getExchangeRequests(EMPTY).result.tokens }

    suspend fun ignoreExchangeRequest(id: String): FirebaseCallResult<ShareToExchangeTokenDataModel.Token> =
        link { api.ignoreExchangeRequest(FirebaseRequest(ShareToExchangeTokenRequest(secret = id))).result.token }

    private suspend fun <R> link(block: suspend () -> R): FirebaseCallResult<R> = firebaseCall(block).let {
        if (it is FirebaseError && (it.value as? HttpException)?.code() == 404) FirebaseError(InvalidShareLinkException()) else it
    }
}
