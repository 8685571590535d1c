package play.me.hihello.app.presentation.ui.welcome

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.StringRes

/** Opens the link that the setting [url] names, in the browser. */
internal fun Context.openLink(@StringRes url: Int) =
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(url))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
