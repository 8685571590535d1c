/*
 * Wraps one UpdateCardInput as the sole card field of a body.
 */
package play.me.hihello.app.data.models.api.identity

data class UpdateCardInputWrapper(val card: UpdateCardInput)
