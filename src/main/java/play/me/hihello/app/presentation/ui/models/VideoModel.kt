/*
 * Defaults to an empty URI and a container hidden with View.GONE.
 */
package play.me.hihello.app.presentation.ui.models

import android.net.Uri
import android.view.View

data class VideoModel(val uri: Uri = Uri.EMPTY, val containerVisibility: Int = View.GONE)
