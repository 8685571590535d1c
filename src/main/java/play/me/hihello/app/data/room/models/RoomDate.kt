/*
 * Holds one date row; its text and nullable label can be reassigned in place.
 */
package play.me.hihello.app.data.room.models

data class RoomDate(
    val rowId: Int = 0,
    val dateId: String,
    var text: String,
    var label: String?
)
