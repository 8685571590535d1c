package play.me.hihello.app.presentation.ui.scan.camera

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.fragment.app.Fragment
import play.me.hihello.app.R
import play.me.hihello.app.data.provider.toUprightBitmap

/** The camera screen's automatic page: the camera captures once a card is confirmed. */
class CardScanAutoFragment : Fragment(R.layout.fragment_card_scan_page)

/** The camera screen's manual page: the capture button takes the picture. */
class ScanResultFragment : Fragment(R.layout.fragment_card_scan_page) {

    /** What the preview shows now. */
    fun capturePreviewBitmap(onCaptured: (Bitmap) -> Unit) {
        requireActivity().findViewById<PreviewView>(R.id.cameraPreviewView).bitmap?.let(onCaptured)
    }

    /** A picture the camera took, upright. */
    fun convertToBitmap(image: ImageProxy, onConverted: (Bitmap) -> Unit) {
        onConverted(image.toUprightBitmap())
        image.close()
    }
}
