/*
 * Pairs a contact id with an identity id; both strings are required.
 */
package play.me.hihello.app.data.models.api.contact

data class UpdateAssociatedIdRequest(
    val contact_id: String,
    val identity_id: String
)
