// Stand-in for ML Kit's object detector options (ML Kit isn't served): the default, one object in a stream.
package com.google.mlkit.vision.objects.defaults

class ObjectDetectorOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = ObjectDetectorOptions()
    }
}
