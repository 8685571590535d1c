/*
 * Pairs a string id with an integer order value in one body.
 */
package play.me.hihello.app.data.models.api.identity

data class UpdateCardOrderRequest(val id: String, val order: Int)
