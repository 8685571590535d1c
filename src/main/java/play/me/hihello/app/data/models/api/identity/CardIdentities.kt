package play.me.hihello.app.data.models.api.identity

/**
 * Model for list of card models
 */
data class CardIdentities(val cards: List<CardDataModel>)
