package play.me.hihello.app.events

/** A failure the Bluetooth services report on the event bus, to be shown to the user. */
class ErrorMessageEvent {
    var title: String? = null
    var message: String? = null
}
