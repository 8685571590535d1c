/*
 * Every field has a default, so IdentityDataModel() needs no arguments; color is nullable yet
 * defaults to 0.
 */
package play.me.hihello.app.data.models.api.identity

data class IdentityDataModel(
    val id: String = "",
    val public_id: String = "",
    val public_url: String = "",
    val account_id: String = "",
    val name: String = "",
    val color: Int? = 0,
    val order: Int = 0,
    val model_version: Int = 1,
    val `public`: Boolean = true
)
