// Stand-in for CameraX's LifecycleCameraController (androidx.camera.view; CameraX isn't served).
// The camera is a device: this one films a still scene, a bitmap held upright in [scene]. While the
// lifecycle it is bound to is started it hands the analyzer a frame every FRAME_MILLIS, as a sensor
// would (turned a quarter left, with rotationDegrees 90); a picture is the current frame.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

@Suppress("UNUSED_PARAMETER")
class LifecycleCameraController(context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private var analyzer: Pair<Executor, ImageAnalysis.Analyzer>? = null
    private val tick = object : Runnable {
        override fun run() {
            analyzer?.let { (executor, analyzer) -> frame().let { executor.execute { analyzer.analyze(it) } } }
            handler.postDelayed(this, FRAME_MILLIS)
        }
    }

    fun setImageAnalysisAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        this.analyzer = executor to analyzer
    }

    fun bindToLifecycle(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) handler.postDelayed(tick, FRAME_MILLIS)
            if (event == Lifecycle.Event.ON_STOP) handler.removeCallbacks(tick)
        })
    }

    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) =
        frame().let { executor.execute { callback.onCaptureSuccess(it) } }

    private fun frame() = ImageProxy(Bitmap.createBitmap(scene, 0, 0, scene.width, scene.height, Matrix().apply { postRotate(-90f) }, false), 90)

    companion object {
        const val FRAME_MILLIS = 100L

        /** What the camera sees, upright; by default a light card on a dark desk. */
        var scene: Bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.DKGRAY)
            Canvas(this).drawRect(60f, 220f, 420f, 420f, Paint().apply { color = Color.WHITE })
        }
    }
}
