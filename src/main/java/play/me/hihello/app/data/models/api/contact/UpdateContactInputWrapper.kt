/*
 * Wraps an UpdateContactInput with an optional contact id that defaults to null.
 */
package play.me.hihello.app.data.models.api.contact

data class UpdateContactInputWrapper(
    val contact: UpdateContactInput,
    val contact_id: String? = null
)
