/*
 * Models a response body that nests one Token value under its single token field.
 */
package play.me.hihello.app.data.models.api.identity

data class ShareToExchangeTokenDataModel(val token: Token) {
    data class Token(
        val id: String,
        val name: String,
        val photo_url: String,
        val owned_by: Int,
        val status: Int,
        val expires: Long,
        val requested_at: Long
    )
}
