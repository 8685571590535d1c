/*
 * A bottom sheet that builds one text row per card from its arguments and reports the tapped card
 * through a callback. newInstance packs the cards and a header string resource into the arguments
 * bundle, and onViewCreated reads them back, so requireArguments fails if the sheet was not made
 * through newInstance. The callback is held only in a field, not in the arguments, so it has to be
 * assigned on whichever instance is shown.
 */
package play.me.hihello.app.presentation.ui.scan.camera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.card_picker_sheet.view.*
import play.me.hihello.app.R
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.presentation.ui.models.v2.CardModel

/** Lists cards under a header; a tap hands the card to [onCardSelected] and closes the sheet. */
class CardPickerBottomSheet : BottomSheetDialogFragment() {

    var onCardSelected: ((CardModel) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.card_picker_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.txtPickerHeader.setText(requireArguments().getInt(HEADER))
        // A missing card list gives an empty sheet rather than an error; rows are added in list
        // order.
        requireArguments().getParcelableArrayList<CardModel>(CARDS)?.forEach { card ->
            view.pickerCardList.addView(TextView(view.context).apply {
                text = card.identityName
                // Padding and drawable padding here are raw pixels, not dp.
                compoundDrawablePadding = 32
                setCompoundDrawablesWithIntrinsicBounds(ColorMapper.toDrawable(card.color, context), null, null, null)
                setPadding(0, 32, 0, 32)
                setOnClickListener {
                    // With no callback set, a tap only closes the sheet.
                    onCardSelected?.invoke(card)
                    dismiss()
                }
            })
        }
    }

    companion object {
        private const val CARDS = "cards"
        private const val HEADER = "header"

        /**
         * The list is copied into an ArrayList because the bundle stores a parcelable array list;
         * CardModel must be Parcelable for getParcelableArrayList to read it back.
         */
        fun newInstance(cards: List<CardModel>, @StringRes header: Int) =
            CardPickerBottomSheet().apply { arguments = bundleOf(CARDS to ArrayList(cards), HEADER to header) }
    }
}
