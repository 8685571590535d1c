package play.me.hihello.app.helpers.core

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** Shows [text], or hides the view when there is none. */
fun TextView.setTextOrHide(text: String?) {
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}

fun TextView.setTextOrShow(text: String?) = setTextOrHide(text)

fun TextView.setTextOrHideView(text: String?) = setTextOrHide(text)

fun TextView.setLabelText(text: String) = setTextOrHide(text)

/** False for null and for Uri.EMPTY, which the view models use for "no video". */
fun Uri?.isValid(): Boolean = !this?.toString().isNullOrEmpty()

fun Uri.isPlayableVideo() = isValid()

/** Calls [onReady] with the loaded image; the request goes on to its target as before. */
fun RequestBuilder<Drawable>.doOnResourceReady(onReady: (Drawable) -> Unit): RequestBuilder<Drawable> =
    addListener(object : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean) = false

        override fun onResourceReady(
            resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean
        ): Boolean {
            onReady(resource)
            return false
        }
    })
