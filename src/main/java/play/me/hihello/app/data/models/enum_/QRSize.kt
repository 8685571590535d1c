/*
 * Lists the two QR size choices, each carrying a lowercase string value.
 */
package play.me.hihello.app.data.models.enum_

enum class QRSize(val size: String) {
    NORMAL("normal"),
    LARGE("large")
}
