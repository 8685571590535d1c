/*
 * CardModel holds one card's details and writes its own Parcelable form by hand, while its nested
 * value types use @Parcelize. writeToParcel and createFromParcel must handle the same fields in
 * the same order, because a parcel stores values by position and not by name. The companion object
 * is the CREATOR. It also holds the YouTube label, the video-id parser and readList, which
 * ContactModel reuses. youtubeVideo is worked out again on each read from urls and is never
 * stored.
 */
package play.me.hihello.app.presentation.ui.models.v2

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * One of the account's own cards as the screens show it: the server's card with its details
 * flattened. An empty label string means "no label".
 */
data class CardModel(
    val id: String,
    val identityName: String,
    val displayName: String,
    val isPublic: Boolean,
    val publicId: String?,
    val publicUrl: String?,
    val order: Int,
    val color: Int,
    val usersName: UsersName,
    val avatar: Avatar?,
    val logo: Logo?,
    val title: String,
    val company: String,
    val headline: String,
    val phones: List<Phone>,
    val emails: List<Email>,
    val addresses: List<Address>,
    val urls: List<Url>,
    val notes: List<Note>
) : Parcelable {

    /**
     * All parts default to null, so UsersName() is the value createFromParcel uses when the parcel
     * holds a null name.
     */
    @Parcelize
    data class UsersName(
        val prefix: String? = null,
        val given: String? = null,
        val middle: String? = null,
        val family: String? = null,
        val suffix: String? = null
    ) : Parcelable

    @Parcelize
    data class Avatar(val imageUri: String?, val videoUri: String? = null) : Parcelable

    @Parcelize
    data class Logo(val uri: String) : Parcelable

    /**
     * label is nullable here, while the Address and Url labels are not.
     */
    @Parcelize
    data class Phone(val e164: String, val display: String, val label: String?) : Parcelable

    @Parcelize
    data class Email(val text: String, val label: String?) : Parcelable

    @Parcelize
    data class Address(val text: String, val label: String) : Parcelable

    @Parcelize
    data class Url(val uri: String, val text: String, val label: String) : Parcelable

    @Parcelize
    data class Note(val text: String) : Parcelable

    /**
     * YouTubeVideo is not Parcelable, because it is only derived from urls and is never written to
     * a parcel.
     */
    data class YouTubeVideo(val id: String, val uri: String)

    /** The card's first link labelled "youtube", as a video. */
    val youtubeVideo: YouTubeVideo?
        get() = urls.firstOrNull { it.label == YOUTUBE_LABEL }?.let { YouTubeVideo(youtubeId(it.uri), it.uri) }

    /**
     * createFromParcel reads these fields back in exactly this order, so a field added or moved
     * here must be changed there the same way.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(identityName)
        parcel.writeString(displayName)
        // The flag is stored as 1 or 0 and read back as any nonzero value meaning true.
        parcel.writeInt(if (isPublic) 1 else 0)
        parcel.writeString(publicId)
        parcel.writeString(publicUrl)
        parcel.writeInt(order)
        parcel.writeInt(color)
        parcel.writeParcelable(usersName, flags)
        // A null avatar or logo is written as null and comes back as null.
        parcel.writeParcelable(avatar, flags)
        parcel.writeParcelable(logo, flags)
        parcel.writeString(title)
        parcel.writeString(company)
        parcel.writeString(headline)
        // Each list is read back with readArrayList through readList, in this same order.
        parcel.writeList(phones)
        parcel.writeList(emails)
        parcel.writeList(addresses)
        parcel.writeList(urls)
        parcel.writeList(notes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CardModel> {
        /**
         * The match against Url.label is exact and case-sensitive, so a link labelled "YouTube" is
         * not picked.
         */
        const val YOUTUBE_LABEL = "youtube"

        /** The video id of a YouTube link: its "v" parameter, else its last path segment. */
        fun youtubeId(uri: String): String {
            val parsed = Uri.parse(uri)
            return parsed.getQueryParameter("v") ?: parsed.lastPathSegment.orEmpty()
        }

        override fun createFromParcel(parcel: Parcel): CardModel {
            // The class loader is needed so the nested Parcelable types can be found when they are
            // read back.
            val loader = CardModel::class.java.classLoader
            // The arguments follow the write order by position. Strings that were written as null
            // come back as "", except publicId and publicUrl, which stay nullable.
            return CardModel(
                parcel.readString().orEmpty(),
                parcel.readString().orEmpty(),
                parcel.readString().orEmpty(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readParcelable(loader) ?: UsersName(),
                parcel.readParcelable(loader),
                parcel.readParcelable(loader),
                parcel.readString().orEmpty(),
                parcel.readString().orEmpty(),
                parcel.readString().orEmpty(),
                readList(parcel, loader),
                readList(parcel, loader),
                readList(parcel, loader),
                readList(parcel, loader),
                readList(parcel, loader)
            )
        }

        /**
         * A value that is not a List turns into an empty list. The element type T is not checked
         * at runtime, so the caller's position in the read order decides what the list really
         * holds.
         */
        @Suppress("UNCHECKED_CAST")
        internal fun <T> readList(parcel: Parcel, loader: ClassLoader?): List<T> =
            (parcel.readArrayList(loader) as? List<T>).orEmpty()

        override fun newArray(size: Int): Array<CardModel?> {
            return arrayOfNulls(size)
        }
    }
}
