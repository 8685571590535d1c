/*
 * Holds one note's text under a noteId, with rowId defaulting to 0.
 */
package play.me.hihello.app.data.room.models

data class RoomNote (
        val rowId: Int = 0,
        val noteId: String,
        val text: String
)
