/*
 * Receiver forms of the Images.kt loaders. loadImageFromUri uses loadAvatar's centre crop, and
 * loadImageFromContactLogoModel passes placeholder 0, so a null uri leaves the logo empty.
 */
package play.me.hihello.app.helpers.ui

import android.widget.ImageView
import androidx.annotation.DrawableRes

/* The receiver forms of the loaders in Images.kt. */

fun ImageView.loadAvatar(uri: String?) = loadAvatar(this, uri)

fun ImageView.loadImageFromUri(uri: String) = loadAvatar(this, uri)

fun ImageView.loadLogo(squareLogo: ImageView, uri: String?, @DrawableRes placeholder: Int) =
    loadLogo(this, squareLogo, uri, placeholder)

fun ImageView.loadImageFromContactLogoModel(squareLogo: ImageView, uri: String?) = loadLogo(this, squareLogo, uri)
