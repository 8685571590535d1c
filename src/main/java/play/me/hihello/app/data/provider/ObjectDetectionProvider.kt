package play.me.hihello.app.data.provider

import android.graphics.Bitmap
import android.graphics.Matrix
import android.webkit.URLUtil
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/** Finds the card in camera frames (ML Kit object detection) and web addresses in their barcodes (ZXing). */
class ObjectDetectionProvider {

    /** The objects found in an upright [frame]; their boxes are in its coordinates. */
    data class DetectionResult(val objects: List<DetectedObject>, val frame: Bitmap)

    private val detector = ObjectDetection.getClient(ObjectDetectorOptions.DEFAULT_OPTIONS)

    /** Reads and closes [image]; [onResult] gets what was found, on the main thread. */
    fun process(image: ImageProxy, onResult: (DetectionResult) -> Unit) {
        val frame = image.toUprightBitmap()
        image.close()
        detector.process(InputImage.fromBitmap(frame, 0)).addOnSuccessListener { onResult(DetectionResult(it, frame)) }
    }

    /** The text of a barcode in [frame] when it is a web address. */
    fun barcodeUrl(frame: Bitmap): String? {
        val pixels = IntArray(frame.width * frame.height).also { frame.getPixels(it, 0, frame.width, 0, 0, frame.width, frame.height) }
        val text = try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(frame.width, frame.height, pixels)))).text
        } catch (e: ReaderException) {
            return null
        }
        return text.takeIf { URLUtil.isNetworkUrl(it) }
    }

    fun close() = detector.close()
}

/** The frame turned upright, as the preview shows it. */
fun ImageProxy.toUprightBitmap(): Bitmap = toBitmap().let {
    val degrees = imageInfo.rotationDegrees.toFloat()
    if (degrees == 0f) it else Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(degrees) }, true)
}
