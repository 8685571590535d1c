/*
 * Builds the card long-press menu as a DialogFragment. create() packs the card into the arguments,
 * and the caller sets the edit, open and action listeners. onCreateDialog then reads the card back
 * and titles the list with its identity name.
 */
package play.me.hihello.app.helpers.cards

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.models.v2.CardModel

/** What a long press on a card offers: edit it, open it, or its action (share). */
object CardActionsDialog {
    fun create(card: CardModel) = CardActionsDialogFragment().apply { arguments = bundleOf(ARG_CARD to card) }

    internal const val ARG_CARD = "card"
}

class CardActionsDialogFragment : DialogFragment() {

    private var onEdit: ((CardModel) -> Unit)? = null
    private var onOpen: ((CardModel) -> Unit)? = null
    private var onAction: ((CardModel) -> Unit)? = null

    fun setOnEditListener(listener: (CardModel) -> Unit) {
        onEdit = listener
    }

    fun setOnOpenListener(listener: (CardModel) -> Unit) {
        onOpen = listener
    }

    fun setOnCardActionListener(listener: (CardModel) -> Unit) {
        onAction = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val card = requireArguments().getParcelable<CardModel>(CardActionsDialog.ARG_CARD)!!
        // The item's index picks the listener by position, so card_actions must list edit, open
        // and action in that order. A null listener leaves its item doing nothing, and the list
        // closes the dialog either way.
        return AlertDialog.Builder(requireContext()).setTitle(card.identityName)
            .setItems(R.array.card_actions) { _, which -> listOf(onEdit, onOpen, onAction)[which]?.invoke(card) }
            .create()
    }
}
