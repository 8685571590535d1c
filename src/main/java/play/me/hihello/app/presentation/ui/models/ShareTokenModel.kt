/*
 * Holds a share token's ID, its share URL and an optional QR bitmap.
 */
package play.me.hihello.app.presentation.ui.models

import android.graphics.Bitmap

data class ShareTokenModel(
        val tokenId: String,
        val shareUrl: String,
        val qrImage: Bitmap?)
