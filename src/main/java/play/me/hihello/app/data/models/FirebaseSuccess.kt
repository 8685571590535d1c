/*
 * Successful Firebase call result wrapping the returned value of T.
 */
package play.me.hihello.app.data.models

data class FirebaseSuccess<out T>(val value: T) : FirebaseCallResult<T>()
