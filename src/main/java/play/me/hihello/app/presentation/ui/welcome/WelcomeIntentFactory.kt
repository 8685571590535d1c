package play.me.hihello.app.presentation.ui.welcome

import android.content.Context
import android.content.Intent

/** The welcome screen in a new task; a non-empty [deletedAccountEmail] shows the deleted-account notice. */
object WelcomeIntentFactory {
    fun createIntent(context: Context, deletedAccountEmail: String): Intent =
        Intent(context, WelcomeActivity::class.java).putExtra("Extra:DeletedAccountEmail", deletedAccountEmail)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
}

object WelcomeIntents {
    fun create(context: Context, deletedAccountEmail: String) = WelcomeIntentFactory.createIntent(context, deletedAccountEmail)
}
