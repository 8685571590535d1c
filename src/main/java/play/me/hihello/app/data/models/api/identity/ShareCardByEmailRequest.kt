/*
 * Requires email and name; public_id, secret and note are optional, defaulting to null.
 */
package play.me.hihello.app.data.models.api.identity

data class ShareCardByEmailRequest(
    val public_id: String? = null,
    val secret: String? = null,
    val note: String? = null,
    val email: String,
    val name: String
)
