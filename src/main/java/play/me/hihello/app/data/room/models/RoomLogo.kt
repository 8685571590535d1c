/*
 * Holds a logo URI plus a second, nullable logoGsUri.
 */
package play.me.hihello.app.data.room.models

data class RoomLogo (
        val logoUri: String,
        val logoGsUri: String?
)
