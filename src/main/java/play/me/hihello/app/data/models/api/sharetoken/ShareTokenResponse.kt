/*
 * Wraps a single share token, held in a var so it can be reassigned.
 */
package play.me.hihello.app.data.models.api.sharetoken

data class ShareTokenResponse(
    var token: ShareTokenDataModel
)
