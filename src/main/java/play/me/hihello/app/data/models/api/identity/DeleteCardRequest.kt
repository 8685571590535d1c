package play.me.hihello.app.data.models.api.identity

/**
 * Data class for deleting a card
 */
data class DeleteCardRequest(
    val id: String
)
