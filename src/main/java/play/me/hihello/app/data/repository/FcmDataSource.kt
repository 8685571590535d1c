/*
 * Hands the messaging token to the server together with this device's id, inside firebaseCall.
 */
package play.me.hihello.app.data.repository

import play.me.hihello.app.data.api.ApiService
import play.me.hihello.app.data.models.FirebaseCallResult
import play.me.hihello.app.data.models.api.FirebaseRequest
import play.me.hihello.app.data.models.api.account.AssociateMessagingRegistrationDataModel
import play.me.hihello.app.data.models.api.account.AssociateMessagingRegistrationRequestModel
import play.me.hihello.app.data.provider.SessionDataProvider

/** Registers this device's messaging token for the signed-in user: FirebaseSuccess/FirebaseError (also with no user). */
class FcmDataSource(private val api: ApiService, private val session: SessionDataProvider) {

    suspend fun sendToken(userId: String?, token: String): FirebaseCallResult<AssociateMessagingRegistrationDataModel.Token> = firebaseCall {
        // A null userId throws IllegalStateException before any request is made, and firebaseCall
        // returns it as FirebaseError; userId itself is never sent.
        checkNotNull(userId) { "No signed-in user" }
        // Only the token from the answer is returned.
        api.associateMessagingRegistration(FirebaseRequest(AssociateMessagingRegistrationRequestModel(session.deviceId, token))).result.token
    }
}
