/*
 * Bundles the source and destination URIs, card color and output compression format for photo
 * editing.
 */
package play.me.hihello.app.presentation.ui.models

import android.graphics.Bitmap
import android.net.Uri

data class PhotoEditorModel(
        val sourceUri: Uri,
        val destUri: Uri,
        val cardColor: Int,
        val compressionFormat: Bitmap.CompressFormat)
