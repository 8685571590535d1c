/*
 * Generic data class that wraps exactly one value of any type T in `result`.
 */
package play.me.hihello.app.data.models.api

data class FirebaseResponse<T>(
    val result: T
)
