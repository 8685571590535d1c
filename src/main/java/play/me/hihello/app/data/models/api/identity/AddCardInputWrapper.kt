/*
 * Wraps one AddCardInput under a single card field, with no defaults.
 */
package play.me.hihello.app.data.models.api.identity

data class AddCardInputWrapper(
    val card: AddCardInput
)
