/*
 * Cancelled Firebase call result that still carries a value of T.
 */
package play.me.hihello.app.data.models

data class FirebaseCancelled<out T>(val value: T) : FirebaseCallResult<T>()
