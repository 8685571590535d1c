/*
 * Pairs a device_id with a token string; both are required and non-null.
 */
package play.me.hihello.app.data.models.api.account

data class AssociateMessagingRegistrationRequestModel(
    val device_id: String,
    val token: String
)
