package play.me.hihello.app.presentation.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Intents for the main screen. The one from the launcher carries on the link or notification that
 * started the app; [cardsCreated] (the account's cards were just made) starts a fresh task.
 */
object MainIntentFactory {

    operator fun invoke(context: Context, source: Intent, cardsCreated: Boolean = false): Intent =
        Intent(context, MainActivity::class.java).setData(source.data).putExtras(source).apply {
            if (cardsCreated) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }

    /** Shows the contact that a scan made: [contactUri]'s last segment is the contact's id. */
    fun forContactCreation(context: Context, contactUri: Uri): Intent =
        Intent(context, MainActivity::class.java).putExtra(MainViewModel.EXTRA_CONTACT_ID, contactUri.lastPathSegment)
}

fun Context.mainIntent(): Intent = Intent(this, MainActivity::class.java)
