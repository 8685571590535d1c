/*
 * Holds the editable fields of one card and flattens them into an Android Parcel and back.
 * writeToParcel writes ten strings, two ints and two more strings. It then writes the attribute
 * list and the name map, each as a count followed by its entries. createFromParcel reads them in
 * that same order and hands each attribute to CardAttributeModel's creator, so both methods must
 * change together.
 */
package play.me.hihello.app.presentation.ui.models

import android.os.Parcel
import android.os.Parcelable

data class CardModel(var id: String = "",
                     var identityName: String = "",
                     var displayName: String = "",
                     var legacyName: String = "",
                     var email: String = "",
                     var address: String = "",
                     var url: String = "",
                     var phone: String = "",
                     var photo: String = "",
                     var notes: String = "",
                     var color: Int = 0,
                     var order: Int = 0,
                     var title: String = "",
                     var company: String = "",
                     var attributes: ArrayList<CardAttributeModel> = arrayListOf(),
                     var nameComponents: HashMap<String, String> = hashMapOf()): Parcelable {


    companion object CREATOR : Parcelable.Creator<CardModel> {
        override fun createFromParcel(parcel: Parcel): CardModel {
            // Arguments are evaluated left to right, which keeps each read lined up with the write
            // order; any null string here throws.
            return CardModel(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    arrayListOf<CardAttributeModel>()
                        .let {
                            // The count read first sets how many attributes follow; a count of 2,
                            // for example, reads two key/name/img/type groups.
                            repeat (parcel.readInt()){ _ ->
                                it.add(CardAttributeModel.createFromParcel(parcel))
                            }

                            it
                        },
                    hashMapOf<String, String>()
                        .let {
                            // Each pair reads its key, then its value; a null becomes an empty
                            // string, and a repeated key keeps the last value.
                            repeat (parcel.readInt()){ _ ->
                                it[parcel.readString() ?: ""] = parcel.readString()?: ""
                            }

                            it
                        })
        }

        override fun newArray(size: Int): Array<CardModel?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(identityName)
        dest.writeString(displayName)
        dest.writeString(legacyName)
        dest.writeString(email)
        dest.writeString(address)
        dest.writeString(url)
        dest.writeString(phone)
        dest.writeString(photo)
        dest.writeString(notes)
        dest.writeInt(color)
        dest.writeInt(order)
        dest.writeString(title)
        dest.writeString(company)
        dest.writeInt(attributes.size)
        attributes.forEach {
            // The nested model writes its fields inline with no type marker, which matches the
            // direct createFromParcel call on the read side.
            it.writeToParcel(dest, 0)
        }
        // The map size goes before the pairs so the reader knows how many key/value strings to
        // consume.
        dest.writeInt(nameComponents.size)
        nameComponents.forEach {
            dest.writeString(it.key)
            dest.writeString(it.value)
        }

    }

}
