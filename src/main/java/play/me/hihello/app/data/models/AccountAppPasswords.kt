/*
 * Wraps a list of AccountAppPassword entries in one passwords field.
 */
package play.me.hihello.app.data.models

data class AccountAppPasswords(val passwords: List<AccountAppPassword>)
