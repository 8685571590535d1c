/*
 * Loads the account's pending exchange requests into list items that each show how long ago the
 * request was made. The screen observes the list, the empty-state, progress and pull-to-refresh
 * flags, and errors as LiveData. load, refresh and the two item actions each launch on
 * viewModelScope and call ExchangeRepository. show is the one place that sets the list, so the
 * empty state always matches the last list shown.
 */
package play.me.hihello.app.presentation.ui.contacts.queue

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.repository.ExchangeRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.adapters.ContactQueueAdapter.Item
import play.me.hihello.app.presentation.ui.exchange.contact.exchangeContactIntent
import play.me.hihello.app.presentation.ui.models.ContactQueueModel
import play.me.hihello.app.presentation.ui.models.ExchangeContactParcel

/** The account's pending exchange requests: ignore one, or open the card of who asked to accept it. */
class ContactQueueViewModel(private val context: Context, private val repository: ExchangeRepository) : ViewModel() {

    val queue = MutableLiveData<List<Item>>()
    /**
     * Starts GONE so the empty state stays hidden until a first list arrives; after that it is
     * VISIBLE only while the shown list is empty.
     */
    val pendingVisibility = MutableLiveData(View.GONE)
    val progressVisibility = MutableLiveData(View.GONE)
    val error = MutableLiveData<Throwable>()
    val isRefreshing = MutableLiveData(false)

    fun load() {
        // Only load turns on the blocking progress; refresh on its own, for example from
        // pull-to-refresh, leaves it as it is.
        progressVisibility.value = View.VISIBLE
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // On FirebaseError the previous list stays on screen and only the error is fired.
            when (val result = repository.getExchangeRequests()) {
                is FirebaseSuccess -> show(result.value.map {
                    // The one-argument overload formats the time relative to now in milliseconds,
                    // so a request from two hours earlier reads like "2 hours ago".
                    Item(ContactQueueModel(it.id, it.name, DateUtils.getRelativeTimeSpanString(it.requested_at).toString(), it.photo_url))
                })
                is FirebaseError -> error.fire(result.value)
                else -> {}
            }
            // Runs whatever the result is, so both the blocking progress from load and the
            // pull-to-refresh spinner end.
            progressVisibility.value = View.GONE
            isRefreshing.value = false
        }
    }

    fun ignoreRequest(item: Item) {
        viewModelScope.launch {
            when (val result = repository.ignoreExchangeRequest(item.model.tokenId)) {
                is FirebaseSuccess -> show(queue.value.orEmpty() - item)
                is FirebaseError -> error.fire(result.value).also { refresh() }
                else -> {}
            }
        }
    }

    /** Opens the card of who asked in the exchange screen, where Connect accepts the request. */
    fun onContactClicked(item: Item) {
        viewModelScope.launch {
            // Passes no public id and puts the request's token in the second argument. The
            // activity is started from a plain Context, which needs FLAG_ACTIVITY_NEW_TASK below.
            when (val result = repository.getSharedCard(null, item.model.tokenId)) {
                is FirebaseSuccess -> context.startActivity(
                    exchangeContactIntent(context, ExchangeContactParcel(result.value, item.model.tokenId, isSelf = false)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                is FirebaseError -> error.fire(result.value)
                else -> {}
            }
        }
    }

    private fun show(items: List<Item>) {
        queue.value = items
        pendingVisibility.value = if (items.isEmpty()) View.VISIBLE else View.GONE
    }
}
