/*
 * Same fields as AccountAppPassword, plus the password string itself.
 */
package play.me.hihello.app.data.models

data class AccountAppPasswordCreated(val added_at: Long = 0, val label: String = "", val id: String = "", val password: String = "")
