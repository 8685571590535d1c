/*
 * Request body with two nullable fields that both default to null.
 */
package play.me.hihello.app.data.models.api.image

data class GetQrCodeForIdentityRequest(
    val public_id: String? = null,
    val share_id: String? = null
)
