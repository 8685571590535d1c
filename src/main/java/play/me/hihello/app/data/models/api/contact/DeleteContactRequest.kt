/*
 * Names the contact to delete by its id alone.
 */
package play.me.hihello.app.data.models.api.contact

data class DeleteContactRequest(
    val id: String
)
