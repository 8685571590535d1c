/*
 * Wraps one UnifiedContactModel under a single contact field, nothing else.
 */
package play.me.hihello.app.data.models.api.contact

data class UnifiedContactModelWrapper(
    val contact: UnifiedContactModel
)
