// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common; ML Kit isn't served): a bitmap.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

@Suppress("UNUSED_PARAMETER")
class InputImage private constructor(val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
    }
}
