/*
 * Groups six non-null strings about a device: OS, OS version, manufacturer, model, app version and
 * country.
 */
package play.me.hihello.app.data.models.api.account

data class DeviceInfoRequest(
    val os: String,
    val os_version: String,
    val manufacturer: String,
    val model: String,
    val app_version: String,
    val country: String
)
