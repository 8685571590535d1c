/*
 * Failed Firestore call result holding the Exception instead of a T.
 */
package play.me.hihello.app.data.models

data class FirestoreError<out T>(val value: Exception) : FirestoreCallResult<T>()
