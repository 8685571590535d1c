/*
 * Holds one contact's display data and lets Android pass it between components as a Parcel.
 * writeToParcel writes the scalar fields in a fixed order, then the attribute list and the name
 * map, each preceded by its entry count. Creator.createFromParcel reads everything back in that
 * same order to rebuild the object, so the two sequences must stay in step.
 */
package play.me.hihello.app.presentation.ui.models

import android.os.Parcel
import android.os.Parcelable

data class ContactModel(
    val contactId: String = "",
    val associatedIdentityId: String = "",
    val addedAt: Long = 0,
    val color: Int = 0,
    var displayName: String = "",
    var legacyName: String = "",
    var firstName: String = "",
    var photo: String = "",
    var receiverIdentityColor: Int = 0,
    var receiverIdentityName: String = "",
    var dateMetMonthDayYear: String = "",
    var dateMetMonthDay: String = "",
    var title: String = "",
    var company: String = "",
    var attributes: ArrayList<CardAttributeModel> = arrayListOf(),
    var nameComponents: HashMap<String, String> = hashMapOf()
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the constructor argument order in createFromParcel. A new
     * field needs inserting at the same position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(contactId)
        parcel.writeString(associatedIdentityId)
        parcel.writeLong(addedAt)
        parcel.writeInt(color)
        parcel.writeString(displayName)
        parcel.writeString(legacyName)
        parcel.writeString(firstName)
        parcel.writeString(photo)
        parcel.writeInt(receiverIdentityColor)
        parcel.writeString(receiverIdentityName)
        parcel.writeString(dateMetMonthDayYear)
        parcel.writeString(dateMetMonthDay)
        parcel.writeString(title)
        parcel.writeString(company)
        // The count goes first so the reader knows how many attribute records follow. Each
        // attribute then writes itself.
        parcel.writeInt(this.attributes.size)
        for (item in this.attributes) {
            item.writeToParcel(parcel, 0)
        }

        parcel.writeInt(this.nameComponents.size)
        // HashMap iteration order is unspecified, but each key is directly followed by its value,
        // so pairs survive. For example, two entries write 2 followed by four strings.
        for ((key, value) in this.nameComponents.entries) {
            parcel.writeString(key)
            parcel.writeString(value)
        }
    }

    class Creator : Parcelable.Creator<ContactModel> {
        override fun createFromParcel(source: Parcel): ContactModel {
            return ContactModel(
                source.readString()!!,
                source.readString()!!,
                source.readLong(),
                source.readInt(),
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readInt(),
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                arrayListOf<CardAttributeModel>().apply {
                    repeat (source.readInt()) {
                        add(CardAttributeModel.CREATOR.createFromParcel(source))
                    }
                },
                hashMapOf<String, String>().apply {
                    repeat (source.readInt()) {
                        // Kotlin evaluates arguments left to right, so the key is read before its
                        // value.
                        put(source.readString()!!, source.readString()!!)
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<ContactModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR = Creator()
    }
}
