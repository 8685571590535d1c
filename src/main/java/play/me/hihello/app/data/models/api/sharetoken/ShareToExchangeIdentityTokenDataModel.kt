/*
 * Wraps a list of exchange identity tokens in one model.
 */
package play.me.hihello.app.data.models.api.sharetoken

data class ShareToExchangeIdentityTokenDataModel(
    val tokens: List<ShareToExchangeIdentityToken>,
) {
    /**
     * Every field has an empty-string or zero default, so a token can be built with no arguments.
     */
    data class ShareToExchangeIdentityToken(
        val id: String = "",
        val updated_at: Long = 0,
        val name: String = "",
        val owned_by: Int = 0,
        val photo_url: String = "",
        val requested_at: Long = 0,
        val status: Int = 0,
    )
}
