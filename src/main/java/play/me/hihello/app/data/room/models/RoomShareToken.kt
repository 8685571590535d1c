/*
 * Room entity for the sharetokens table, keyed by tokenId, with identityId as an ordinary column,
 * so one identity can have several share tokens. Each row stores a share URL, QR image bytes and
 * two Long values, initializedOn and expires. The image is a ByteArray, so equals and hashCode are
 * written by hand.
 */
package play.me.hihello.app.data.room.models

import androidx.room.Entity

@Entity(
    tableName = "sharetokens",
    primaryKeys = ["tokenId"],
)
data class RoomShareToken(
    val tokenId: String,
    val identityId: String,
    var initializedOn: Long,
    val shareUrl: String,
    var qrImage: ByteArray,
    var expires: Long,
) {
    // Compares the QR image by content rather than by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RoomShareToken

        if (tokenId != other.tokenId) return false
        if (identityId != other.identityId) return false
        if (initializedOn != other.initializedOn) return false
        if (shareUrl != other.shareUrl) return false
        if (!qrImage.contentEquals(other.qrImage)) return false
        return expires == other.expires
    }

    /**
     * Hashes all six fields that equals compares, using contentHashCode for the image, so two
     * tokens whose images are separate arrays with the same bytes hash alike.
     */
    override fun hashCode(): Int {
        var result = tokenId.hashCode()
        result = 31 * result + identityId.hashCode()
        result = 31 * result + initializedOn.hashCode()
        result = 31 * result + shareUrl.hashCode()
        result = 31 * result + qrImage.contentHashCode()
        result = 31 * result + expires.hashCode()
        return result
    }
}
