package play.me.hihello.app.presentation.ui.mlkit.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import com.google.mlkit.vision.objects.DetectedObject

/** How long a card must stay in the reticle before it is captured. */
const val CONFIRM_MILLIS = 1500L

private fun stroke(color: Int) = Paint().apply { style = Paint.Style.STROKE; strokeWidth = 8f; this.color = color }

private fun reticle(overlay: GraphicOverlay, radius: Float) =
    RectF(overlay.width / 2f - radius, overlay.height / 2f - radius, overlay.width / 2f + radius, overlay.height / 2f + radius)

/** The object being confirmed (by tracking id) and since when. */
class TextProcessor(private val overlay: GraphicOverlay) {
    private var id: Int? = null
    private var since = 0L

    fun reset() = setTarget(null)

    fun setTarget(target: Int?) {
        if (target != id) since = SystemClock.uptimeMillis()
        id = target
        overlay.postInvalidate()
    }

    fun target() = id

    /** From 0 to 1: how far the target is confirmed. */
    fun progress() = if (id == null) 0f else ((SystemClock.uptimeMillis() - since) / CONFIRM_MILLIS.toFloat()).coerceAtMost(1f)
}

/** Makes the reticle pulse while the camera looks for a card. */
class ObjectDetectorProcessor(private val overlay: GraphicOverlay) {
    private var startedAt: Long? = null

    fun start() {
        if (startedAt == null) startedAt = SystemClock.uptimeMillis()
        overlay.postInvalidate()
    }

    fun stop() {
        startedAt = null
    }

    /** From 0 to 1 and back, once a second; 0 when stopped. */
    fun pulse() = startedAt?.let { (SystemClock.uptimeMillis() - it) % 1000 / 500f }?.let { if (it > 1) 2 - it else it } ?: 0f
}

/** The reticle in the middle of the preview, where a card is to be held. */
class BoxProcessor(overlay: GraphicOverlay, private val animator: ObjectDetectorProcessor) : GraphicOverlay.Graphic(overlay) {
    private val paint = stroke(Color.WHITE)

    override fun draw(canvas: Canvas) {
        canvas.drawOval(reticle(overlay, 40f + 16f * animator.pulse()), paint)
        if (animator.pulse() > 0) overlay.postInvalidateOnAnimation()
    }
}

/** A ring around the reticle that fills while the target is confirmed. */
class ConfirmProcessor(overlay: GraphicOverlay, private val confirmation: TextProcessor) : GraphicOverlay.Graphic(overlay) {
    private val paint = stroke(Color.GREEN)

    override fun draw(canvas: Canvas) {
        canvas.drawArc(reticle(overlay, 56f), -90f, 360f * confirmation.progress(), false, paint)
        if (confirmation.progress() < 1) overlay.postInvalidateOnAnimation()
    }
}

/** The box of the detected object: green once it is the target, white before. */
class OverlayProcessor(overlay: GraphicOverlay, private val confirmation: TextProcessor) : GraphicOverlay.Graphic(overlay) {
    private var detectedObject: DetectedObject? = null

    fun setDetectedObject(detectedObject: DetectedObject) {
        this.detectedObject = detectedObject
    }

    override fun draw(canvas: Canvas) {
        val detected = detectedObject ?: return
        val color = if (detected.trackingId != null && detected.trackingId == confirmation.target()) Color.GREEN else Color.WHITE
        canvas.drawRect(overlay.toViewRect(detected.boundingBox), stroke(color))
    }
}

/** The part of an upright [frame] that a detected object covers. */
class DetectedObjectResult(private val detectedObject: DetectedObject, private val frame: Bitmap) {
    fun toBitmap(): Bitmap {
        val box = Rect(detectedObject.boundingBox)
        if (!box.intersect(0, 0, frame.width, frame.height)) return frame
        return Bitmap.createBitmap(frame, box.left, box.top, box.width(), box.height())
    }
}
