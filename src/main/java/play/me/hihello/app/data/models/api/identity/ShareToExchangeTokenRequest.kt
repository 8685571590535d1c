/*
 * Request body whose three optional fields all default to null when omitted.
 */
package play.me.hihello.app.data.models.api.identity

data class ShareToExchangeTokenRequest(
    val secret: String? = null,
    val public_id: String? = null,
    val identity_id: String? = null
)
