package play.me.hihello.app.data.repository

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import play.me.hihello.app.data.api.ApiService
import play.me.hihello.app.data.models.GeneralCallResult

/** Uploads an image (photo, logo, scanned card): Success with the URL it is served at, or Error. */
class ImageRepository(private val context: Context, private val api: ApiService) {

    suspend fun upload(uri: Uri): GeneralCallResult<String> = generalCall {
        val resolver = context.contentResolver
        val bytes = withContext(Dispatchers.IO) { resolver.openInputStream(uri)!!.use { it.readBytes() } }
        api.uploadImage(RequestBody.create(MediaType.parse(resolver.getType(uri) ?: "image/jpeg"), bytes)).result.url
    }
}
