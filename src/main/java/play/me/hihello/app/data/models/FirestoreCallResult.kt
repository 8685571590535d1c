/*
 * Sealed base for Firestore call outcomes: success, error or cancelled.
 */
package play.me.hihello.app.data.models

sealed class FirestoreCallResult<out T>
