package play.me.hihello.app.helpers.livedata

import androidx.lifecycle.MutableLiveData

/**
 * A LiveData payload that is handed out once, so an event (open a screen, start an intent) does
 * not run again when an observer re-subscribes.
 */
class Event<out T>(private val content: T) {

    private var handled = false

    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }
}

/** Hands [value] to the active observers once; it is dropped again, so an observer that re-subscribes doesn't get it. */
fun <T> MutableLiveData<T>.fire(value: T) {
    setValue(value)
    setValue(null)
}
