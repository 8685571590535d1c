/*
 * Holds two required strings, details and message, for a contacts export.
 */
package play.me.hihello.app.data.models.api.contact

data class ExportContactsResponseDataModel(
    val details: String,
    val message: String
)
