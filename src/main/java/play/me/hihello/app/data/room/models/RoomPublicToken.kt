/*
 * Room entity for the publictokens table, holding one url and one QR code byte array per
 * identityId.
 */
package play.me.hihello.app.data.room.models

import androidx.room.Entity

@Entity(
    tableName = "publictokens",
    primaryKeys = ["identityId"],
)
data class RoomPublicToken(
    val identityId: String,
    val url: String,
    var qrCode: ByteArray,
) {
    // Compares the QR code by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An object of any other class, or null, is never equal.
        if (javaClass != other?.javaClass) return false

        other as RoomPublicToken

        if (identityId != other.identityId) return false
        if (url != other.url) return false
        if (!qrCode.contentEquals(other.qrCode)) return false

        return true
    }

    /**
     * Uses the same three fields as equals, and hashes the QR bytes by content, so two tokens that
     * compare equal always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = identityId.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + qrCode.contentHashCode()
        return result
    }
}
