/*
 * Display data for one queued contact; only the connect fields are mutable, so the button state
 * can change in place.
 */
package play.me.hihello.app.presentation.ui.models

data class ContactQueueModel(
    val tokenId: String = "",
    val name: String = "",
    val timeRemaining: String = "",
    val profileImageUrl: String? = "",
    var connectEnabled: Boolean = false,
    var connectBtnText: String = ""
)
