/*
 * Generic data class that wraps exactly one value of any type T in `data`.
 */
package play.me.hihello.app.data.models.api

data class FirebaseRequest<T>(
    val data: T
)
