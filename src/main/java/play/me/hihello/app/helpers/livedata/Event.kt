package play.me.hihello.app.helpers.livedata

/**
 * A LiveData payload that is handed out once, so an event (open a screen, start an intent) does
 * not run again when an observer re-subscribes.
 */
class Event<out T>(private val content: T) {

    private var handled = false

    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }
}
