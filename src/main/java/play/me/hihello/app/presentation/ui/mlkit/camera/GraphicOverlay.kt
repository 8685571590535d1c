/*
 * Draws a list of Graphic objects over a camera preview and maps rectangles from camera-source
 * coordinates into view coordinates. Callers set the source size with setCameraInfo and add
 * graphics. Each onDraw recomputes the scale before every graphic draws itself, and graphics place
 * their shapes with toViewRect. One lock guards the list, so adding, clearing and drawing never
 * overlap.
 */
package play.me.hihello.app.presentation.ui.mlkit.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Size
import android.view.View

class GraphicOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {
    
    private val lock = Any()

    private var previewScale = 1.0f

    private var cameraSourceSize = Size(0, 0)

    private val graphics: MutableList<Graphic> = ArrayList()

    abstract class Graphic(protected val overlay: GraphicOverlay) {
        protected val context: Context = overlay.context

        abstract fun draw(canvas: Canvas)
    }

    fun clear() {
        synchronized(lock) {
            graphics.clear()
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (cameraSourceSize.width > 0 && cameraSourceSize.height > 0) {
            // The scale fits the source height to the view height: a 480-high source in a
            // 1440-high view gives 3.0. It keeps its last value until a nonzero size is set.
            previewScale = height / cameraSourceSize.height.toFloat()
        }

        synchronized(lock) {
            for (graphic in graphics) {
                graphic.draw(canvas)
            }
        }
    }

    fun setCameraInfo(cameraSourceSize: Size) {
        this.cameraSourceSize = cameraSourceSize
    }

    fun addGraphic(graphic: Graphic) {
        synchronized(lock) { graphics.add(graphic) }
    }

    private fun scale(x: Float) : Float = x * previewScale

    /**
     * Only the x edges are shifted for the crop, because the height already matches the view
     * exactly.
     */
    fun toViewRect(rect: Rect) : RectF =
        RectF(
            translateX(rect.left.toFloat()),
            scale(rect.top.toFloat()),
            translateX(rect.right.toFloat()),
            scale(rect.bottom.toFloat())
        )

    // Scales x and shifts it by half the horizontal overflow of the scaled preview.
    private fun translateX(x: Float): Float {
        val scaledAndCroppedWidth = previewScale * cameraSourceSize.width
        // A 640-wide source at scale 3.0 spans 1920 px, so in a 1080-wide view the offset is 420
        // and source x 140 maps to 0.
        val scaledAndCroppedOffset = (scaledAndCroppedWidth - width) / 2
        return x * previewScale - scaledAndCroppedOffset
    }
}
