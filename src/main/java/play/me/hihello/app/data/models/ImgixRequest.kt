/*
 * Pairs a storage URI with an integer image-option code; Gson maps both fields to snake_case JSON
 * names.
 */
package play.me.hihello.app.data.models

import com.google.gson.annotations.SerializedName
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

data class ImgixRequest(
    @SerializedName("storage_uri")
    val storageUri: String,
    @SerializedName("imgix_option")
    val imgixOption: Int
) {

    /**
     * With SOURCE retention this annotation is dropped at compile time, so it enforces nothing at
     * runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ImgixOptions

    /**
     * Allowed values for imgixOption; the numbers do not follow the order of declaration, and NONE
     * is 0.
     */
    companion object {
        const val NONE = 0
        const val SMALL_CHIP_JPG = 3
        const val SMALL_CHIP_WEBP = 4
        const val SMALL_THUMB_SQUARE_JPG = 1
        const val SMALL_THUMB_SQUARE_WEBP = 2
        const val LARGE_RECTANGLE_JPG = 5
        const val LARGE_RECTANGLE_WEBP = 6
        const val SMALL_PRESERVE_RATIO = 7
    }
}
