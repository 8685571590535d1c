/*
 * Builds the explicit intent for ShareHiHelloActivity; create and createIntent return the same
 * intent, with no extras or flags.
 */
package play.me.hihello.app.presentation.ui.share.app

import android.content.Context
import android.content.Intent

/** Opens the share-the-app sheet. */
object ShareIntentFactory {
    fun create(context: Context) = Intent(context, ShareHiHelloActivity::class.java)

    fun createIntent(context: Context) = create(context)
}
