/*
 * Saved app-password entry; every field has a default, so Kotlin generates a no-argument
 * constructor.
 */
package play.me.hihello.app.data.models

data class AccountAppPassword(val added_at: Long = 0, val label: String = "", val id: String = "")
