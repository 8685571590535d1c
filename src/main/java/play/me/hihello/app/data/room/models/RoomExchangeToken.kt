/*
 * Pairs a token id with an identity id and a numeric expires value.
 */
package play.me.hihello.app.data.room.models

data class RoomExchangeToken (
        val tokenId: String,
        val identityId: String,
        val expires: Long
)
