package play.me.hihello.app.helpers.ui

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget

/** Loads the photo at [uri] into [view], cropped to fill it; a null uri clears the view. */
fun loadAvatar(view: ImageView, uri: String?) {
    Glide.with(view).load(uri).centerCrop().into(view)
}

/**
 * Loads a logo: a square image goes to [squareLogo], any other into [logo], and the other view
 * stays empty ([squareLogo] hidden). With no uri, [logo] shows [placeholder] (0: nothing).
 */
fun loadLogo(logo: ImageView, squareLogo: ImageView, uri: String?, @DrawableRes placeholder: Int = 0) {
    squareLogo.visibility = View.GONE
    if (uri == null) return logo.setImageResource(placeholder)
    Glide.with(logo).load(uri).into(object : DrawableImageViewTarget(logo) {
        override fun setResource(resource: Drawable?) {
            val square = resource != null && resource.intrinsicWidth == resource.intrinsicHeight
            super.setResource(if (square) null else resource)
            squareLogo.setImageDrawable(if (square) resource else null)
            squareLogo.visibility = if (square) View.VISIBLE else View.GONE
        }
    })
}

object ImageLoader {
    fun load(view: ImageView, uri: String) = loadAvatar(view, uri)
}
