/*
 * Holds one contact's fields as an immutable value compared by every property; only
 * associatedIdentityId, name, logo, avatar and businessCard accept null, and dateMetDayMonthYear
 * stays unparsed text.
 */
package play.me.hihello.app.data.room.models

data class RoomContact(
    val rowId: Int,
    val id: String,
    val accountId: String,
    val associatedIdentityId: String?,
    val receiverIdentityColor: Int,
    val receiverIdentityName: String,
    val dateMetDayMonthYear: String,
    val isLiveContact: Boolean,
    val color: Int,
    val createdAt: Long,
    val displayName: String,
    val name: RoomUsersName?,
    val logo: RoomLogo?,
    val avatar: RoomAvatar?,
    val businessCard: RoomBusinessCard?,
    val title: String,
    val company: String,
    val headline: String
)
