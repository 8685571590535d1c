/*
 * Bundles one RoomCard with its email, address, URL, note, date and phone lists, all compared in
 * equality.
 */
package play.me.hihello.app.data.room.models

data class RoomCardModel(
    val roomCard: RoomCard,
    val emails: List<RoomEmail>,

    val addresses: List<RoomAddress>,

    val urls: List<RoomUrl>,

    val notes: List<RoomNote>,

    val dates: List<RoomDate>,

    val phones: List<RoomPhone>,
)
