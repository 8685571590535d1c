/*
 * Wraps a single non-null token string and has no other fields.
 */
package play.me.hihello.app.data.models.api.account

data class InitializeAccountFromContactRequestModel(
    val token: String
)
