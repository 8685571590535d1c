/*
 * Fills each home-screen widget instance with up to four identity cards. onUpdate builds a fresh
 * RemoteViews from widget_layout for each widget id and hands it to setupComponents.
 * setupComponents reads the identities from the repository and maps list positions 0 to 3 onto
 * card_1 to card_4 through setUpIdentityInfo. Each card that is shown gets the identity's name, a
 * background chosen from its color index and a click action that opens ShareActivity for that
 * identity.
 */
package play.me.hihello.app.widget

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import play.me.hihello.app.R
import play.me.hihello.app.activities.ShareActivity
import play.me.hihello.app.d.ServiceLocator
import play.me.hihello.app.e.Identity
import play.me.hihello.app.log.AppLogger
import play.me.hihello.app.presentation.b.CardColors

class HiHelloWidgetProvider: AppWidgetProvider() {

  /**
   * A null appWidgetIds makes the loop bound throw NullPointerException, and an empty array
   * updates nothing.
   */
  override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
    super.onUpdate(context, appWidgetManager, appWidgetIds)

    AppLogger.log("widgetProvider", "size of widget:${appWidgetIds?.size}")

    (0 until (appWidgetIds?.size ?: throw NullPointerException())).forEach { index ->
      val appWidgetId = appWidgetIds[index]
      val views = RemoteViews(context?.packageName, R.layout.widget_layout)
      setupComponents(views)
      appWidgetManager?.updateAppWidget(appWidgetId, views)
    }

  }

  @SuppressLint("ResourceType")
  private fun setupComponents(remoteViews: RemoteViews) {
    val identities = ServiceLocator.get().repository().identities()
    AppLogger.log("widgetProvider", "setupComponents:${identities.size}")
    // Slot order follows the repository's list order, and identities past the fourth are not
    // shown.
    setUpIdentityInfo(identities, 0, remoteViews, R.id.card_1)
    setUpIdentityInfo(identities, 1, remoteViews, R.id.card_2)
    setUpIdentityInfo(identities, 2, remoteViews, R.id.card_3)
    setUpIdentityInfo(identities, 3, remoteViews, R.id.card_4)
  }

  private fun setUpIdentityInfo(identities: List<Identity>,
                                indexOfIdentity: Int,
                                remoteViews: RemoteViews,
                                cardId: Int) {
    // Example: with two identities, indexes 0 and 1 fill card_1 and card_2, while card_3 and
    // card_4 take the else branch.
    if (indexOfIdentity < identities.size) {
      remoteViews.setViewVisibility(cardId, View.VISIBLE)
      val identity = identities[indexOfIdentity]
      remoteViews.setTextViewText(cardId, identity.name)
      remoteViews.setInt(cardId, "setBackgroundResource", CardColors.backgroundFor(identity.colorIndex.toInt()))
      AppLogger.log("widgetProvider", "setUpIdentityInfo:${identity.name}")
      val args = Bundle()
      AppLogger.log("widgetProvider", "setUpIdentityIDKey:${identity.id}")
      args.putString("profile_id_key", identity.id)
      args.putString("share_path", "widget")
      val shareIntent = ShareActivity.createIntent(ServiceLocator.get().hostContext(), args)
      shareIntent.action = Intent.ACTION_VIEW
      // The slot index is the request code, so the four cards hold distinct PendingIntents, and
      // FLAG_UPDATE_CURRENT replaces the extras of an existing one for the same slot with this
      // identity's.
      val pendingIntent = PendingIntent.getActivity(ServiceLocator.get().hostContext(),
                                                    indexOfIdentity,
                                                    shareIntent,
                                                    PendingIntent.FLAG_UPDATE_CURRENT)
      remoteViews.setOnClickPendingIntent(cardId, pendingIntent)
    } else {
      // INVISIBLE hides the card but keeps its space in the layout, unlike GONE.
      remoteViews.setViewVisibility(cardId, View.INVISIBLE)
    }

  }

}
