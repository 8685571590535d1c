/*
 * QR tab of the share screen: each share link published by the shared ShareViewModel is encoded
 * with ZXing into a QR bitmap and shown.
 */
package play.me.hihello.app.presentation.ui.share.identity

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.android.synthetic.main.fragment_share_qr.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import play.me.hihello.app.R
import play.me.hihello.app.helpers.livedata.observeValue
import play.me.hihello.app.presentation.ui.custom.BaseFragment

/** The QR code of the card's share link. */
class ShareQrFragment : BaseFragment(R.layout.fragment_share_qr) {

    private val viewModel: ShareViewModel by sharedViewModel()

    override fun observeViewModel() {
        viewModel.shareLink.observeValue(viewLifecycleOwner) { imgShareQr.setImageBitmap(qrCode(it)) }
    }

    private fun qrCode(text: String): Bitmap {
        // 512 by 512 is the requested size; the returned matrix's own width and height drive the
        // pixel loop.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512)
        // The pixel array is row-major: index i is column i % width, row i / width. For example,
        // with width 512, index 513 is column 1 of row 1. Set modules become black and the rest
        // white.
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
