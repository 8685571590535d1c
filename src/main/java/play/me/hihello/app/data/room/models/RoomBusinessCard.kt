/*
 * Holds a business card's required URI and its optional gs URI.
 */
package play.me.hihello.app.data.room.models

data class RoomBusinessCard(
    val businessCardUri: String,
    val businessCardGsUri: String?
)
