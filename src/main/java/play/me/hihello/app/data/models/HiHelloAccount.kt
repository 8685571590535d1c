/*
 * Immutable account record holding key strings, a numeric key type and optional CardDAV settings;
 * every field has a default, so the class can be built with no arguments.
 */
package play.me.hihello.app.data.models

data class HiHelloAccount(
    val private_key: String? = null,
    val private_key_type: Long? = null,
    val public_key: String? = null,
    val model_version: Long = 1,
    val encrypted_key: String? = null,
    val carddav_options: CardDavOptions? = null,
) {

    data class CardDavOptions(
        val emojified_field_name: Boolean = true,
    )
}
