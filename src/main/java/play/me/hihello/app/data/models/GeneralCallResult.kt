/*
 * Sealed, covariant result base: a GeneralCallResult<Int> fits a GeneralCallResult<Any>.
 */
package play.me.hihello.app.data.models

sealed class GeneralCallResult<out T>
