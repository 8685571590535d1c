/*
 * Carries only the unified contact id that a healing request targets.
 */
package play.me.hihello.app.data.models.api.contact

data class ContactHealingRequest(
    val unified_contact_id: String
)
