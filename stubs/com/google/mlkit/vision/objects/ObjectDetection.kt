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
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val box = Rect(bitmap.width, bitmap.height, 0, 0)
        for (y in 0 until bitmap.height step 4) for (x in 0 until bitmap.width step 4) {
            val pixel = pixels[y * bitmap.width + x]
            val difference = abs(Color.red(pixel) - Color.red(pixels[0])) + abs(Color.green(pixel) - Color.green(pixels[0])) + abs(Color.blue(pixel) - Color.blue(pixels[0]))
            if (difference > 96) box.union(x, y)
        }
        val found = !box.isEmpty && box.width() * box.height() * 10 >= bitmap.width * bitmap.height
        trackingId = if (found) trackingId ?: ++lastId else null
        return Tasks.forResult(if (found) listOf(DetectedObject(box, trackingId)) else listOf())
    }

    override fun close() {}
}
