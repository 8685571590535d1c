/*
 * Carries a list of contact ids and a position in it through a Parcel, for example inside a
 * Bundle.
 */
package play.me.hihello.app.presentation.ui.models

import android.os.Parcel
import android.os.Parcelable

data class ContactSwipeModel(
    val contactIds: List<String>,
    val currentPosition: Int
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(contactIds)
        parcel.writeInt(currentPosition)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ContactSwipeModel> {
        /**
         * Reads the fields back in the order writeToParcel wrote them, the string list first and
         * then the position. Changing the order on either side breaks the result.
         */
        override fun createFromParcel(parcel: Parcel): ContactSwipeModel {
            return ContactSwipeModel(
                parcel.createStringArrayList(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<ContactSwipeModel?> {
            return arrayOfNulls(size)
        }
    }
}
