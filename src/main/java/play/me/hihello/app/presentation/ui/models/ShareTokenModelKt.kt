/*
 * Maps a stored share token to its UI model, copying the ID and URL and decoding the QR bytes into
 * a bitmap.
 */
@file:JvmName("ShareTokenModelKt")

package play.me.hihello.app.presentation.ui.models

import android.graphics.BitmapFactory
import play.me.hihello.app.data.room.models.RoomShareToken

fun RoomShareToken.toShareTokenModel(): ShareTokenModel {
    // decodeByteArray returns null when the bytes cannot be decoded, and the nullable qrImage
    // field accepts that.
    return ShareTokenModel(
            tokenId = this.tokenId,
            shareUrl = this.shareUrl,
            qrImage = BitmapFactory.decodeByteArray(this.qrImage, 0, this.qrImage.size))
}
