package play.me.hihello.app.presentation.ui.support

import android.content.Context
import android.content.Intent
import play.me.hihello.app.data.models.SupportType

/** Opens the support screen for a support request or for feedback; the other names below are the same. */
object SupportIntentFactory {
    fun createIntent(context: Context, type: SupportType): Intent =
        Intent(context, SupportActivity::class.java).putExtra(SupportActivity.SUPPORT_TYPE_KEY, type.ordinal)
}

fun Context.launchSupport(type: SupportType) = SupportIntentFactory.createIntent(this, type)

fun support(context: Context, type: SupportType) = SupportIntentFactory.createIntent(context, type)
