/*
 * Holds one email row; rowId defaults to 0 and label may be null.
 */
package play.me.hihello.app.data.room.models

data class RoomEmail (
        val rowId: Int = 0,
        val emailId: String,
        val text: String,
        val label: String?
)
