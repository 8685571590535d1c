/*
 * Operating-system kinds, each paired with a display string held in type.
 */
package play.me.hihello.app.data.models

enum class DeviceOSType(val type: String) {
    IOS("iOS"),
    ANDROID("Android"),
    WINDOWS("Windows"),
    MAC_OS("MacOS"),
    LINUX("Linux"),
    CHROME_OS("ChromeOS"),
    OTHER("Other");
}
