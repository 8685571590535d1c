/*
 * ContactModel holds one contact's details and writes its own Parcelable form by hand, just as
 * CardModel does. It also keeps the name and color of the account identity that received the
 * contact. writeToParcel and createFromParcel must handle the same fields in the same positional
 * order. The YouTube label, the video-id parsing and the list reading are borrowed from
 * CardModel's companion, so a change there affects both models.
 */
package play.me.hihello.app.presentation.ui.models.v2

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A contact as the screens show it: the server's unified contact with its merged details
 * flattened, plus the card of the account's that was given to it. An empty label means "no label".
 */
data class ContactModel(
    val id: String,
    val accountId: String,
    val associatedIdentityId: String?,
    val receiverIdentityName: String,
    val receiverIdentityColor: Int,
    val dateMetMonthDayYear: String,
    val isLiveContact: Boolean,
    val color: Int,
    val createdAt: Long,
    val displayName: String,
    val name: Name,
    val avatar: Avatar?,
    val logo: Logo?,
    val businessCard: BusinessCard?,
    val title: String,
    val company: String,
    val headline: String,
    val sources: List<Int>,
    val phones: List<Phone>,
    val emails: List<Email>,
    val addresses: List<Address>,
    val urls: List<Url>,
    val notes: List<Note>
) : Parcelable {

    /**
     * Every part defaults to null, so Name() is the fallback createFromParcel uses when no name
     * was parcelled.
     */
    @Parcelize
    data class Name(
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
     * BusinessCard is nullable in the constructor and travels through the parcel as its own
     * Parcelable.
     */
    @Parcelize
    data class BusinessCard(val uri: String) : Parcelable

    /**
     * The phone label may be null, while the Email label here is non-null, unlike CardModel's
     * Email.
     */
    @Parcelize
    data class Phone(val e164: String, val display: String, val label: String?) : Parcelable

    @Parcelize
    data class Email(val text: String, val label: String) : Parcelable

    @Parcelize
    data class Address(val text: String, val label: String) : Parcelable

    @Parcelize
    data class Url(val uri: String, val text: String, val label: String) : Parcelable

    @Parcelize
    data class Note(val text: String) : Parcelable

    /**
     * YouTubeVideo is derived on each read of youtubeVideo and is never written to a parcel.
     */
    data class YouTubeVideo(val id: String, val uri: String)

    /** The contact's first link labelled "youtube", as a video. */
    val youtubeVideo: YouTubeVideo?
        get() = urls.firstOrNull { it.label == CardModel.YOUTUBE_LABEL }
            ?.let { YouTubeVideo(CardModel.youtubeId(it.uri), it.uri) }

    /**
     * createFromParcel relies on this exact order, so any added or reordered field needs the same
     * change there.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(accountId)
        // associatedIdentityId may be null, and it is read back without orEmpty, so it stays null.
        parcel.writeString(associatedIdentityId)
        parcel.writeString(receiverIdentityName)
        parcel.writeInt(receiverIdentityColor)
        parcel.writeString(dateMetMonthDayYear)
        // The flag is stored as 1 or 0, and any nonzero value reads back as true.
        parcel.writeInt(if (isLiveContact) 1 else 0)
        parcel.writeInt(color)
        // createdAt is the only Long field, so it needs writeLong here and readLong there, in the
        // same position.
        parcel.writeLong(createdAt)
        parcel.writeString(displayName)
        parcel.writeParcelable(name, flags)
        parcel.writeParcelable(avatar, flags)
        parcel.writeParcelable(logo, flags)
        parcel.writeParcelable(businessCard, flags)
        parcel.writeString(title)
        parcel.writeString(company)
        parcel.writeString(headline)
        // sources is written as a list of boxed Ints and read back through CardModel.readList as
        // List<Int>.
        parcel.writeList(sources)
        parcel.writeList(phones)
        parcel.writeList(emails)
        parcel.writeList(addresses)
        parcel.writeList(urls)
        parcel.writeList(notes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ContactModel> {
        override fun createFromParcel(parcel: Parcel): ContactModel {
            // The class loader is needed to recreate the nested Parcelable values and the list
            // elements.
            val loader = ContactModel::class.java.classLoader
            // Arguments are positional and follow the write order. Strings written as null come
            // back as "", except associatedIdentityId.
            return ContactModel(
                parcel.readString().orEmpty(),
                parcel.readString().orEmpty(),
                parcel.readString(),
                parcel.readString().orEmpty(),
                parcel.readInt(),
                parcel.readString().orEmpty(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readLong(),
                parcel.readString().orEmpty(),
                parcel.readParcelable(loader) ?: Name(),
                parcel.readParcelable(loader),
                parcel.readParcelable(loader),
                parcel.readParcelable(loader),
                parcel.readString().orEmpty(),
                parcel.readString().orEmpty(),
                parcel.readString().orEmpty(),
                CardModel.readList(parcel, loader),
                CardModel.readList(parcel, loader),
                CardModel.readList(parcel, loader),
                CardModel.readList(parcel, loader),
                CardModel.readList(parcel, loader),
                CardModel.readList(parcel, loader)
            )
        }

        /**
         * newArray is required by Parcelable.Creator and returns an array of nulls of the given
         * size.
         */
        override fun newArray(size: Int): Array<ContactModel?> {
            return arrayOfNulls(size)
        }
    }
}
