/*
 * Holds one address row: its id, its text and an optional label, with rowId defaulting to 0.
 */
package play.me.hihello.app.data.room.models

data class RoomAddress(
    val rowId: Int = 0,
    val addressId: String,
    val text: String,
    val label: String?
)
