/*
 * Fills the home-screen widget with up to four of the user's cards. On each update, every widget
 * id gets its own RemoteViews, which a background coroutine fills from the card repository and
 * then pushes to the AppWidgetManager. Each filled slot shows a card's name and colour and opens
 * that card's identity screen when tapped, while slots with no card are hidden.
 */
package play.me.hihello.app.data.provider

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.data.models.FirebaseSuccess as SuccessResult
import play.me.hihello.app.helpers.core.ColorMapper
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.share.identity.IdentityIntents

class WidgetProvider: AppWidgetProvider() {

    companion object {

    }

    // Resolved from Koin on first use: the receiver may be made before the Application starts Koin
    val cardRepository: CardRepository by lazy { GlobalContext.get().get<CardRepository>(CardRepository::class, null, null) }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // A null id array updates nothing, and each id builds its own RemoteViews, so no two
        // widgets share bound state.
        appWidgetIds?.forEach { appWidgetId ->
            val remotes = RemoteViews(context?.packageName, R.layout.widget_layout)

            // Launch the setup work in a coroutine scope
            GlobalScope.launch {
                setupComponents(remotes, context)
                // Runs only after setupComponents returns, so the bound views are pushed; if
                // loading failed, the plain layout is pushed instead.
                appWidgetManager?.updateAppWidget(appWidgetId, remotes)
            }
        }

    }

    /**
     * Binds only when getCards returns a FirebaseSuccess; any other result leaves all four slots
     * as the layout defines them.
     */
    private suspend fun setupComponents(remoteViews: RemoteViews, context: Context?) {
        cardRepository.getCards().let { result ->
            if (result is SuccessResult) {
                val cards = result.value

                // Slots map to list positions 0 to 3, so cards past the fourth are never shown; a
                // two-card list fills card_1 and card_2 and hides card_3 and card_4.
                bindCard(cards, 0, remoteViews, R.id.card_1, context)
                bindCard(cards, 1, remoteViews, R.id.card_2, context)
                bindCard(cards, 2, remoteViews, R.id.card_3, context)
                bindCard(cards, 3, remoteViews, R.id.card_4, context)
            }
        }
    }

    /**
     * Shows the slot for cards[index], or hides it when the list has index or fewer cards.
     */
    private fun bindCard(cards: List<CardModel>, index: Int, remoteViews: RemoteViews, resId: Int, context: Context?) {
        if (index < cards.size) {
            remoteViews.setViewVisibility(resId, View.VISIBLE)
            val userCard = cards[index]
            remoteViews.setTextViewText(resId, userCard.identityName)
            // The background is set through a reflective setBackgroundResource call, using the
            // drawable that ColorMapper picks for the card colour.
            remoteViews.setInt(resId, "setBackgroundResource", ColorMapper.toBackgroundResource(userCard.color))
            // Set the click actions
            val intent = context?.let { IdentityIntents.createIntent(it, userCard) }
            // With a null context no intent is built, so these extras are only set on a real
            // intent.
            intent?.apply { action = Intent.ACTION_VIEW
                putExtra("ExtraFrom", "widget")
            }
            // The slot index is the request code, so the four slots keep distinct PendingIntents;
            // with one shared code, FLAG_UPDATE_CURRENT would make every tap open the last card
            // bound.
            val pendingIntent = PendingIntent.getActivity(context, index, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            remoteViews.setOnClickPendingIntent(resId, pendingIntent)
        } else {
            // INVISIBLE keeps the empty slot's space, so filled slots stay in place.
            remoteViews.setViewVisibility(resId, View.INVISIBLE)
        }
    }

}
