package play.me.hihello.app.helpers.viewmodel

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import play.me.hihello.app.helpers.core.phoneLabelResource
import play.me.hihello.app.presentation.ui.models.PhotoEditorModel

/** The item at the place [item] has in [drawn], changed by [transform] (null: removed). */
inline fun <T> List<T>.change(drawn: List<T>, item: Any, transform: (T) -> T?): List<T> {
    val index = drawn.indexOfFirst { it === item }
    if (index !in indices) return this
    return toMutableList().apply { transform(get(index))?.let { set(index, it) } ?: removeAt(index) }
}

/** The label value whose name the spinner shows; "no label" is null. */
fun Context.labelOf(shown: String, values: List<String>) = values.find { getString(phoneLabelResource(it)) == shown }

/** The photo of an edit screen: the camera's output file, the gallery-or-camera chooser, the square crop. */
class PhotoCapture(private val context: Context) {

    /** Where the camera writes its last photo. */
    var captureUri: Uri? = null
        private set

    fun chooserIntent(): Intent = Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), null)
        .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent()))

    fun captureIntent(): Intent {
        val file = File(File(context.cacheDir, "photos").apply { mkdirs() }, "capture_${System.currentTimeMillis()}.jpg")
        captureUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    /** Crops [uri] to a square into a new file, in the screens' [color]. */
    fun crop(uri: Uri, color: Int) =
        PhotoEditorModel(uri, Uri.fromFile(File(context.cacheDir, "crop_${System.currentTimeMillis()}.jpg")), color, Bitmap.CompressFormat.JPEG)
}
