package play.me.hihello.app.presentation.ui.share.app

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.presentation.custom.ShareReceiver

/** The share-the-app sheet: review the app in the store, or tell others about it. */
class ShareHiHelloViewModel(private val app: Application, private val cards: CardRepository) : ViewModel() {

    fun getInitialSheetHeight() = app.resources.displayMetrics.heightPixels / 2

    fun openAppStoreForReview() = start(Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.store_page_url))))

    /**
     * A chooser for the invitation text; the app the user picks is reported to ShareReceiver
     * together with the id of the user's first card.
     */
    fun shareHiHello() = viewModelScope.launch {
        val cardId = (cards.getCards() as? FirebaseSuccess)?.value?.firstOrNull()?.id
        val chosen = Intent(app, ShareReceiver::class.java).putExtra("IntentIdentityIdKey", cardId)
        val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val receiver = PendingIntent.getBroadcast(app, 0, chosen, PendingIntent.FLAG_UPDATE_CURRENT or mutable)
        val text = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, app.getString(R.string.share_app_text, app.getString(R.string.store_page_url)))
        start(Intent.createChooser(text, app.getString(R.string.share_app_chooser), receiver.intentSender))
    }

    private fun start(intent: Intent) = app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
