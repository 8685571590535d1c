/*
 * Carries an exchanged contact, with its optional share token, public id, attached card and self
 * flag, between Android components as a Parcelable. writeToParcel and createFromParcel must handle
 * the fields in the same order, because a Parcel is read back by position.
 */
package play.me.hihello.app.presentation.ui.models

import android.os.Parcel
import android.os.Parcelable
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel

data class ExchangeContactParcel(
    val contactModel: ContactModel,
    val shareToken: String? = null,
    val publicId: String? = null,
    val associatedCardModel: CardModel? = null,
    val isSelf: Boolean
): Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The nested contact is written inline rather than as a tagged Parcelable, so the reader
        // must call ContactModel.CREATOR at this same position.
        contactModel.writeToParcel(dest, 0)
        dest.writeString(shareToken)
        dest.writeString(publicId)
        // A presence flag precedes the optional card
        if (associatedCardModel != null) {
            dest.writeInt(1)
            associatedCardModel.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        // The Boolean is stored as an int, 1 for true and 0 for false, and any non-zero value
        // reads back as true.
        dest.writeInt(if (isSelf) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExchangeContactParcel> {
        override fun createFromParcel(parcel: Parcel): ExchangeContactParcel {
            return ExchangeContactParcel(
                ContactModel.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    CardModel.CREATOR.createFromParcel(parcel)
                } else null,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ExchangeContactParcel?> {
            return arrayOfNulls(size)
        }
    }
}
