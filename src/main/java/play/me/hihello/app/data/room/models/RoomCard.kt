/*
 * Holds one card's fields as an immutable value; equality and copy() cover every property, and
 * only usersName, logo and avatar may be null.
 */
package play.me.hihello.app.data.room.models

data class RoomCard(
    val rowId: Int,
    val id: String,
    val account_id: String,
    val identityName: String,
    val displayName: String,
    val isPublic: Boolean,
    val publicId: String,
    val publicUrl: String,
    val order: Int,
    val color: Int,
    val usersName: RoomUsersName?,
    val logo: RoomLogo?,
    val avatar: RoomAvatar?,
    val title: String,
    val company: String,
    val headline: String
)
