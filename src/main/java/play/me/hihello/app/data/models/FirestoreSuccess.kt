/*
 * Successful Firestore call result wrapping the returned value of T.
 */
package play.me.hihello.app.data.models

data class FirestoreSuccess<out T>(val value: T) : FirestoreCallResult<T>()
