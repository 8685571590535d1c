package play.me.hihello.app.data.provider

import play.me.hihello.app.log.AppLogger

/** The app's analytics: each event is written to the log with its details. */
class EventTracker {

    fun trackEvent(event: ShareEvent) =
        AppLogger.i("EventTracker", "${event.name} identityId=${event.identityId} packageName=${event.packageName}")

    /** A share of a card ([identityId]) to the app [packageName] the user chose. */
    enum class ShareEvent {
        SHARE_INTENT;

        var identityId: String? = null
        var packageName: String? = null
    }
}
