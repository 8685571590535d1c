// Stand-in for ML Kit's object detection (com.google.mlkit.vision.objects; ML Kit isn't served and its
// models can't run here). Plain: the one object is the box around the pixels that differ clearly from
// the frame's top-left corner (the background), when it covers a tenth of the frame; it keeps its
// tracking id while it is seen in consecutive frames.
package com.google.mlkit.vision.objects

import android.graphics.Color
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import java.io.Closeable
import kotlin.math.abs

class DetectedObject(val boundingBox: Rect, val trackingId: Int?)

object ObjectDetection {
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getClient(options: ObjectDetectorOptions) = ObjectDetector()
}

class ObjectDetector internal constructor() : Closeable {

    private var lastId = 0
    private var trackingId: Int? = null

    fun process(image: InputImage): Task<List<DetectedObject>> {
        val b = image.bitmap
        val pixels = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        val box = Rect(b.width, b.height, 0, 0)
        for (y in 0 until b.height step 4) for (x in 0 until b.width step 4) {
            val p = pixels[y * b.width + x]
            val d = abs(Color.red(p) - Color.red(pixels[0])) + abs(Color.green(p) - Color.green(pixels[0])) + abs(Color.blue(p) - Color.blue(pixels[0]))
            if (d > 96) box.union(x, y)
        }
        val found = !box.isEmpty && box.width() * box.height() * 10 >= b.width * b.height
        trackingId = if (found) trackingId ?: ++lastId else null
        return Tasks.forResult(if (found) listOf(DetectedObject(box, trackingId)) else listOf())
    }

    override fun close() {}
}
