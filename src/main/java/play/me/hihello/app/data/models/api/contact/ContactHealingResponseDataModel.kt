/*
 * Wraps one healing request, reusing CardDataModel.Details for its card input.
 */
package play.me.hihello.app.data.models.api.contact

import play.me.hihello.app.data.models.api.identity.CardDataModel

data class ContactHealingResponseDataModel(
    val healing_request: HealingRequest
) {
    /**
     * All fields are required, with status as an integer and times as Long values.
     */
    data class HealingRequest(
        val id: String,
        val account_id: String,
        val unified_contact_id: String,
        val status: Int,
        val card_input: CardDataModel.Details,
        val expires_at: Long,
        val updated_at: Long,
        val created_at: Long
    )
}
