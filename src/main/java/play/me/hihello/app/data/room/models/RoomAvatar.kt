/*
 * Holds an avatar's image, video and gs URIs, any of which may be null.
 */
package play.me.hihello.app.data.room.models

data class RoomAvatar(
    val imageUri: String?,
    val videoUri: String?,
    val gsUri : String?
)
