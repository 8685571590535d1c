/*
 * Both public id and secret are optional and default to null.
 */
package play.me.hihello.app.data.models.api.contact

data class SharedCardForAppRequest(
    val public_id: String? = null,
    val secret: String? = null
)
