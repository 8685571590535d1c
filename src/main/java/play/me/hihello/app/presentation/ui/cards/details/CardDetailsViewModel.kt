/*
 * Runs one page of the card swipe screen. loadCard fetches all of the account's cards and picks
 * the one whose id matches; show publishes it, and while the page is resumed it also publishes the
 * card's video. onCardEvent feeds later changes to the same card through show. The tap handlers
 * build dial, SMS, mail, map and web intents and start them from the held context, and errorData
 * reports a missing app.
 */
package play.me.hihello.app.presentation.ui.cards.details

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.cards.edit.startCardEdit
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.models.VideoModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel

/** One page of the swipe screen: a card with its video, and the apps its fields open. */
class CardDetailsViewModel(private val context: Context, private val repository: CardRepository) : ViewModel() {

    /**
     * Set only through show, so a card from any source also refreshes the video while the page is
     * resumed.
     */
    val cardData = MutableLiveData<CardModel>()
    val errorData = MutableLiveData<Exception>()
    val videoData = MutableLiveData<VideoModel>()
    /**
     * Fired when the requested id is no longer among the account's cards.
     */
    val closeData = MutableLiveData<Unit>()

    /**
     * Starts true, so no video is published until onResume.
     */
    private var paused = true

    /** A card the account no longer has closes the page's screen. */
    fun loadCard(id: String?, activity: FragmentActivity) = viewModelScope.launch {
        // All cards are fetched and searched, since the request has no single-card lookup.
        val result = repository.getCards()
        // A success without the id closes the page. An error result goes to errorData. A result
        // that is neither success nor error changes nothing.
        if (result is FirebaseSuccess) result.value.find { it.id == id }?.let(::show) ?: closeData.fire(Unit)
        else (result as? FirebaseError)?.let { errorData.fire(it.value) }
    }

    fun onCardEvent(card: CardModel) {
        // Events for other cards are ignored, and none apply before a card is shown.
        if (card.id == cardData.value?.id) show(card)
    }

    private fun show(card: CardModel) {
        cardData.value = card
        // While paused, only the card is published. onResume publishes its video later.
        if (!paused) playVideo(card)
    }

    private fun playVideo(card: CardModel) {
        val video = card.avatar?.videoUri?.let(Uri::parse)
        // With no video uri, the player gets Uri.EMPTY and GONE, so its view hides instead of
        // playing nothing.
        videoData.value = VideoModel(video ?: Uri.EMPTY, if (video == null) View.GONE else View.VISIBLE)
    }

    /**
     * Does nothing until a card is loaded or when there is no activity.
     */
    fun onEditClick(activity: FragmentActivity?) = cardData.value?.let { activity?.startCardEdit(it) }

    /** The page's options: share the card. */
    fun onOptionsClick(fragment: Fragment) = (fragment.activity as? MainActivity)?.viewModel?.share(fragment.activity, cardData.value)

    /** The player is gone while paused; the video plays again on resume. */
    fun onPause() {
        paused = true
    }

    fun onResume() {
        // Cleared before playVideo, so a card loaded afterwards also plays.
        paused = false
        // Resuming publishes the current card's video again, so the player restarts after the
        // pause.
        cardData.value?.let(::playVideo)
    }

    fun onPhoneClick(e164: String) = open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$e164")))

    fun onSmsClick(e164: String) = open(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$e164")))

    fun onEmailClick(email: String) = open(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))

    /**
     * The address is encoded into the query of a geo URI at 0,0, so map apps search its text.
     * Spaces and commas in it are escaped.
     */
    fun onAddressClick(address: String) = open(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))))

    fun onUrlClick(url: String) = open(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    private fun open(intent: Intent) = try {
        // The held context need not be an Activity. NEW_TASK lets startActivity run from any
        // context.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        // Only a missing handling app is caught. It surfaces as an error instead of a crash.
        errorData.fire(e)
    }
}
