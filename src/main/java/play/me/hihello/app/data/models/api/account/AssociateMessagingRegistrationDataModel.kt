/*
 * Holds one nested Token record; Token pairs a token string with its account_id, an id, two Long
 * timestamps and an Int model_version.
 */
package play.me.hihello.app.data.models.api.account

data class AssociateMessagingRegistrationDataModel(
    val token: Token
) {
    data class Token(
        val id: String,
        val added_at: Long,
        val updated_at: Long,
        val model_version: Int,
        val token: String,
        val account_id: String,
    )
}
