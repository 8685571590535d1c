/*
 * GeneralCallResult variant for a cancelled call, with an optional nullable value.
 */
package play.me.hihello.app.data.models

data class Cancelled<T>(val value: T?) : GeneralCallResult<T>()
