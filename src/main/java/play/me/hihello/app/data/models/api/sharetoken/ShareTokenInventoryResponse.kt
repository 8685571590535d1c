/*
 * Carries the list of share tokens in an inventory response.
 */
package play.me.hihello.app.data.models.api.sharetoken

data class ShareTokenInventoryResponse(
    val tokens: List<ShareTokenDataModel>
)
