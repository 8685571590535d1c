// Stand-in for CameraX's PreviewView (androidx.camera.view; CameraX isn't served): shows the stand-in
// camera's scene, fitted to the view's height and centred, and gives it as a bitmap.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class PreviewView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var controller: LifecycleCameraController? = null
        set(value) { field = value; invalidate() }

    /** What the preview shows, or null before a camera is bound. */
    val bitmap: Bitmap? get() = controller?.let { LifecycleCameraController.scene.copy(Bitmap.Config.ARGB_8888, false) }

    override fun onDraw(canvas: Canvas) {
        val scene = controller?.let { LifecycleCameraController.scene } ?: return
        val scale = height / scene.height.toFloat()
        canvas.translate((width - scene.width * scale) / 2, 0f)
        canvas.scale(scale, scale)
        canvas.drawBitmap(scene, 0f, 0f, null)
    }
}
