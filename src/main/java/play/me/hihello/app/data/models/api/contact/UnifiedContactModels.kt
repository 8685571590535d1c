package play.me.hihello.app.data.models.api.contact

/**
 * Model for list of contacts
 */
data class UnifiedContactModels(val contacts: List<UnifiedContactModel>)
