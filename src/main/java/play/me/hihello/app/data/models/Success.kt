package play.me.hihello.app.data.models

/**
 * Extension of [GeneralCallResult] for successful [value].
 */
data class Success<T>(val value: T) : GeneralCallResult<T>()
