// Stand-in for uCrop (com.yalantis.ucrop), which no registry here serves. UCropActivity crops the
// picture to the aspect ratio asked (the largest centred area of that ratio) and writes it to the
// output Uri; it draws no crop frame to drag, so the colour options have nothing to style.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlin.math.roundToInt

class UCrop private constructor(private val intent: Intent) {

    class Options {
        internal val bundle = Bundle()

        fun setCompressionFormat(format: Bitmap.CompressFormat) = bundle.putString(EXTRA_FORMAT, format.name)

        fun setToolbarColor(color: Int) {}

        fun setStatusBarColor(color: Int) {}

        fun setActiveWidgetColor(color: Int) {}

        fun setActiveControlsWidgetColor(color: Int) {}

        fun setToolbarWidgetColor(color: Int) {}
    }

    fun withOptions(options: Options) = apply { intent.putExtras(options.bundle) }

    /**
     * Stores only the quotient x / y under one key, whereas uCrop keeps x and y as separate
     * extras.
     */
    fun withAspectRatio(x: Float, y: Float) = apply { intent.putExtra(EXTRA_RATIO, x / y) }

    fun start(activity: Activity) = activity.startActivityForResult(intent.setClass(activity, UCropActivity::class.java), REQUEST_CROP)

    fun start(context: Context, fragment: Fragment) =
        fragment.startActivityForResult(intent.setClass(context, UCropActivity::class.java), REQUEST_CROP)

    companion object {
        const val REQUEST_CROP = 69
        const val RESULT_ERROR = 96
        internal const val EXTRA_INPUT = "com.yalantis.ucrop.InputUri"
        internal const val EXTRA_OUTPUT = "com.yalantis.ucrop.OutputUri"
        internal const val EXTRA_RATIO = "com.yalantis.ucrop.AspectRatio"
        internal const val EXTRA_FORMAT = "com.yalantis.ucrop.CompressionFormatName"

        @JvmStatic
        fun of(source: Uri, destination: Uri) = UCrop(Intent().putExtra(EXTRA_INPUT, source).putExtra(EXTRA_OUTPUT, destination))

        @JvmStatic
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT)
    }
}

class UCropActivity : Activity() {

    /**
     * Crops, writes and finishes inside onCreate without showing a screen, whereas uCrop's
     * activity waits for the user to confirm the crop.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val output = UCrop.getOutput(intent)
        try {
            val input = contentResolver.openInputStream(intent.getParcelableExtra(UCrop.EXTRA_INPUT)!!)!!
            val picture = input.use { BitmapFactory.decodeStream(it) } ?: error("Not a picture")
            val ratio = intent.getFloatExtra(UCrop.EXTRA_RATIO, picture.width.toFloat() / picture.height)
            val width = minOf(picture.width, (picture.height * ratio).roundToInt())
            val height = minOf(picture.height, (picture.width / ratio).roundToInt())
            val cropped = Bitmap.createBitmap(picture, (picture.width - width) / 2, (picture.height - height) / 2, width, height)
            val format = Bitmap.CompressFormat.valueOf(intent.getStringExtra(UCrop.EXTRA_FORMAT) ?: "JPEG")
            contentResolver.openOutputStream(output!!)!!.use { cropped.compress(format, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT, output))
        } catch (e: Exception) {
            setResult(UCrop.RESULT_ERROR, Intent().putExtra("com.yalantis.ucrop.Error", e))
        }
        finish()
    }
}
