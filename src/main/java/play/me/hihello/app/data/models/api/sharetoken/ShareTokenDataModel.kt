/*
 * Describes one share token with its counters, secret and share URL, and converts it to a
 * RoomShareToken for storage.
 */
package play.me.hihello.app.data.models.api.sharetoken

import play.me.hihello.app.data.room.models.RoomShareToken

/**
 * toRoomShareToken passes id, identity_id, initialized_on, share_url and expires by position; the
 * secret string, counters, account, device and model_version are not passed.
 */
data class ShareTokenDataModel(
    val id: String,
    val expires: Long,
    val account_id: String,
    val identity_id: String,
    val download_count: Int,
    val model_version: Int,
    val secret: String,
    val initialized_on: Long,
    val device_id: String,
    val share_url: String,
    val view_count: Int,
    val exchange_count: Int
) {

    // The stored token starts with an empty secret.
    fun toRoomShareToken(): RoomShareToken =
        RoomShareToken(
            id,
            identity_id,
            initialized_on,
            share_url,
            byteArrayOf(),
            expires
        )
}
