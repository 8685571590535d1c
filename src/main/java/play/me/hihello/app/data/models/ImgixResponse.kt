/*
 * Wraps a single url string, with data-class equality and copy.
 */
package play.me.hihello.app.data.models

data class ImgixResponse(
        val url: String
)
