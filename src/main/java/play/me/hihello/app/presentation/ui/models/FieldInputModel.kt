/*
 * Describes how one input field is shown, using resource ids, a drawable, a prefix, an input type
 * and a line limit. It writes these values to a Parcel in a fixed order and reads them back in
 * that order.
 */
package play.me.hihello.app.presentation.ui.models

import android.os.Parcel
import android.os.Parcelable

data class FieldInputModel(
    val headerRes: Int,
    val helperRes: Int,
    val drawable: Int,
    val prefix: String,
    val inputType: Int,
    val maxLines: Int = 1
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(headerRes)
        parcel.writeInt(helperRes)
        parcel.writeInt(drawable)
        // prefix is the only value read back with !!, and its non-null type means a string is
        // always written here.
        parcel.writeString(prefix)
        parcel.writeInt(inputType)
        // maxLines is written even at its default of 1, so the reader always takes six values.
        parcel.writeInt(maxLines)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FieldInputModel> {
        override fun createFromParcel(parcel: Parcel): FieldInputModel {
            return FieldInputModel(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
            )
        }

        override fun newArray(size: Int): Array<FieldInputModel?> {
            return arrayOfNulls(size)
        }
    }

}
