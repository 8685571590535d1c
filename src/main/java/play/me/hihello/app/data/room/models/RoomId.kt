/*
 * Links a unifiedContactId to one contactId; rowId defaults to 0 when omitted.
 */
package play.me.hihello.app.data.room.models

data class RoomId (
        val rowId: Int = 0,
        val unifiedContactId: String,
        val contactId: String
)
