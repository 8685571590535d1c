/*
 * Groups one RoomContact with the lists of rows that belong to it, so a whole contact moves as one
 * value; data-class equality compares every list too.
 */
package play.me.hihello.app.data.room.models

data class RoomContactModel (
        val roomContact: RoomContact,
        val sources: List<RoomSource>,
        val contactIds: List<RoomId>,
        val emails: List<RoomEmail>,
        val addresses: List<RoomAddress>,
        val urls: List<RoomUrl>,
        val notes: List<RoomNote>,
        val dates: List<RoomDate>,
        val phones: List<RoomPhone>
)
