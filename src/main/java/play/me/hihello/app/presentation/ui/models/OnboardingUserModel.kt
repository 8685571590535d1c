/*
 * Holds a first name, last name and photo string for an onboarding user, and passes them through a
 * Parcel as three strings in a fixed order.
 */
package play.me.hihello.app.presentation.ui.models

import android.os.Parcel
import android.os.Parcelable

data class OnboardingUserModel(
    val firstName: String = "",
    val lastName: String = "",
    val photo: String = "",
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(photo)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<OnboardingUserModel> {
        override fun createFromParcel(parcel: Parcel): OnboardingUserModel {
            return OnboardingUserModel(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<OnboardingUserModel?> {
            return arrayOfNulls(size)
        }
    }
}
