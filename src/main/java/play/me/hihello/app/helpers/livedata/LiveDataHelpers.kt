package play.me.hihello.app.helpers.livedata

import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * The app's one way to observe a LiveData: [onChanged] gets each non-null value while [owner] is
 * started; a fragment that has a view observes for as long as that view lives, so a view made
 * again doesn't observe twice. The other names below are the spellings the screens use for the same thing.
 */
fun <T> LiveData<T>.observeValue(owner: LifecycleOwner, onChanged: (T) -> Unit) =
    observe((owner as? Fragment)?.viewLifecycleOwnerLiveData?.value ?: owner, Observer { value -> if (value != null) onChanged(value) })

fun <T> LiveData<T>.observeChanges(owner: LifecycleOwner, onChanged: (T) -> Unit) = observeValue(owner, onChanged)

fun <T> LiveData<T>.observeWith(owner: LifecycleOwner, onChanged: (T) -> Unit) = observeValue(owner, onChanged)

fun <T> LiveData<T>.observeData(owner: LifecycleOwner, onChanged: (T) -> Unit) = observeValue(owner, onChanged)

fun <T> LiveData<T>.observeNonNull(owner: LifecycleOwner, onChanged: (T) -> Unit) = observeValue(owner, onChanged)

fun <T> LiveData<T>.observeLiveData(owner: LifecycleOwner, onChanged: (T) -> Unit) = observeValue(owner, onChanged)

fun <T> LiveData<T>.observeOnCreateView(owner: LifecycleOwner, onChanged: (T) -> Unit) = observeValue(owner, onChanged)

fun <T> LiveData<T>.subscribe(owner: LifecycleOwner, onChanged: (T) -> Unit) = observeValue(owner, onChanged)

fun <T> observe(liveData: LiveData<T>, owner: LifecycleOwner, onChanged: (T) -> Unit) = liveData.observeValue(owner, onChanged)

/** Passes on the content of each [Event] that nobody has handled yet. */
fun <T> LiveData<Event<T>>.observeEvent(owner: LifecycleOwner, onEvent: (T) -> Unit) =
    observeValue(owner) { event -> event.getContentIfNotHandled()?.let(onEvent) }

object LiveDataObserver {
    fun <T> observe(liveData: LiveData<T>, owner: LifecycleOwner, onChanged: (T) -> Unit) = liveData.observeValue(owner, onChanged)
}

object LiveDataUtils {
    fun <T> observe(liveData: LiveData<T>, owner: LifecycleOwner, onChanged: (T) -> Unit) = liveData.observeValue(owner, onChanged)
}
