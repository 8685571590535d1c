package play.me.hihello.app.data.models.api.identity

/**
 * Model for card model wrapper
 */
data class CardIdentity(val card: CardDataModel)
