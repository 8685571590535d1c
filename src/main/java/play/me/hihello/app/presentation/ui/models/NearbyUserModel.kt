/*
 * Tracks a nearby user by token id, with a mutable timestamp in milliseconds and an exchange state
 * that starts at SEEN.
 */
package play.me.hihello.app.presentation.ui.models

data class NearbyUserModel(
    val tokenId: String = "",
    val name: String = "",
    val photoUrl: String? = null,
    var lastSeen: Long = System.currentTimeMillis(),
    var state: NearbyState = NearbyState.SEEN
) {
    enum class NearbyState {
        SEEN,
        REQUESTED,
        WAITING_FOR_RESPONSE,
        EXCHANGING,
        CONTACT
    }
}
