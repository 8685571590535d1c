package play.me.hihello.app.data.models.api.sharetoken

/**
 * Only device_id is required; the other fields stay null unless set.
 */
data class ShareTokenRequest(
    val device_id: String,
    val inventory_size: Int? = null,
    val identity_id: String? = null,
    /**
     * [initialize_token_ids] specifies the ids of the tokens to initialize.
     */
    val initialize_token_ids: List<String>? = null
)
