/*
 * Failure result that wraps an Exception; T only sets the GeneralCallResult type.
 */
package play.me.hihello.app.data.models

data class Error<T>(val value: Exception) : GeneralCallResult<T>()
