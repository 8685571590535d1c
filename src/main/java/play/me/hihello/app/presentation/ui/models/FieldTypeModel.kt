/*
 * Pairs a text resource id with a drawable id and passes them through a Parcel as two ints, read
 * back in the order they were written.
 */
package play.me.hihello.app.presentation.ui.models

import android.os.Parcel
import android.os.Parcelable

data class FieldTypeModel(
    val text: Int,
    val drawable: Int
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(text)
        parcel.writeInt(drawable)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FieldTypeModel> {
        override fun createFromParcel(parcel: Parcel): FieldTypeModel {
            // Reading text before drawable matches the write order, and swapping the two reads
            // would silently exchange the ids.
            return FieldTypeModel(
                parcel.readInt(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<FieldTypeModel?> {
            return arrayOfNulls(size)
        }
    }
}
