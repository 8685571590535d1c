/*
 * Lists the QR logo background choices, each carrying a lowercase string value.
 */
package play.me.hihello.app.data.models.enum_

enum class QRLogoBackground(val value: String) {
    TRANSPARENT("transparent"),
    GRAY("gray"),
    WHITE("white"),
    CARDCOLOR("cardcolor")
}
