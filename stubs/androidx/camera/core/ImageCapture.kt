// Stand-in for CameraX's ImageCapture and ImageAnalysis callbacks (androidx.camera.core; CameraX isn't served).
package androidx.camera.core

class ImageCapture {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
    }
}

class ImageAnalysis {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }
}
