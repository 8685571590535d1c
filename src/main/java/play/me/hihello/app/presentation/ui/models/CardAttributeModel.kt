/*
 * Holds one card attribute (an int key, a name, an img int and a type that defaults to 0) and
 * moves it through an Android Parcel, writing and reading the four fields in one fixed order.
 */
package play.me.hihello.app.presentation.ui.models

import android.os.Parcel
import android.os.Parcelable

data class CardAttributeModel(val key:Int,
                              val name:String,
                              val img: Int,
                              val type: Int = 0): Parcelable {
    companion object CREATOR : Parcelable.Creator<CardAttributeModel> {
        override fun createFromParcel(parcel: Parcel): CardAttributeModel {
            // Reads must follow writeToParcel's order exactly (key, name, img, type); a null name
            // string throws here.
            return CardAttributeModel(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<CardAttributeModel?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(key)
        parcel.writeString(name)
        parcel.writeInt(img)
        parcel.writeInt(type)
    }

    override fun describeContents(): Int {
        return 0
    }
}
