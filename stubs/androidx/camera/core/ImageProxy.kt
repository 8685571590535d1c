// Stand-in for CameraX's ImageProxy (androidx.camera.core; CameraX isn't served): one camera frame,
// held as the sensor's (landscape) bitmap with the rotation that makes it upright.
package androidx.camera.core

import android.graphics.Bitmap

class ImageProxy(private val bitmap: Bitmap, rotationDegrees: Int) : AutoCloseable {

    class ImageInfo(val rotationDegrees: Int)

    val imageInfo = ImageInfo(rotationDegrees)
    val width get() = bitmap.width
    val height get() = bitmap.height

    fun toBitmap(): Bitmap = bitmap

    override fun close() {}
}
