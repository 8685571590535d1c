/*
 * Shows a screen for giving one of the user's cards to a contact, whose ExchangeContactParcel
 * arrives in the intent. onCreate starts the nested navigation graph with the parcel's contact
 * model as its argument. It then subscribes to three view model streams, wires the clicks and
 * finally calls load. The view model drives the screen: exchangeCard fills the card preview,
 * buttonState sets visibility and the connect button, and cardList opens a card picker whose
 * choice returns through selectCard.
 */
package play.me.hihello.app.presentation.ui.exchange.contact

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.findNavController

import play.me.hihello.app.helpers.core.colorFor
import play.me.hihello.app.helpers.livedata.observeWith

import kotlinx.android.synthetic.main.activity_exchange_contact_details.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.models.ExchangeContactParcel
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.scan.camera.CardPickerBottomSheet

class ExchangeCardDetailsActivity : AppCompatActivity() {
    val viewModel: ExchangeContactViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_exchange_contact_details)

        btnExchangeClose.setOnClickListener {
            onBackPressed()
        }

        // May be null, in which case the graph argument is null and load receives null.
        val parcel = intent.getParcelableExtra<ExchangeContactParcel>("Extra:ExchangeContactParcel")
        val navController = findNavController(R.id.exchangeNavHostFragment)

        // The contact model travels to the graph's start destination under this key.
        val args = bundleOf(
            "extra:contact_model" to parcel?.contactModel
        )
        // Setting the graph in code is what lets the start destination receive these arguments.
        navController.setGraph(R.navigation.exchange_nav_graph, args)

        observeViewModel()
        bindClickListeners()
        // A picker sheet restored with the screen gets its selection callback again.
        (supportFragmentManager.findFragmentByTag(CardPickerBottomSheet::class.java.simpleName) as? CardPickerBottomSheet)
            ?.onCardSelected = { card -> viewModel.selectCard(card) }

        viewModel.load(parcel)
    }

    private fun observeViewModel() {
        viewModel.exchangeCard.observeWith(this) { bindExchangeCard(it) }
        viewModel.buttonState.observeWith(this) { updateButtons(it) }
        viewModel.cardList.observeWith(this) { showCardChooser(it) }
    }

    private fun bindClickListeners() {
        txtExchangeDifferentCard.setOnClickListener { viewModel.onDifferentCardClicked() }
        btnConnect.setOnClickListener { viewModel.onConnectClicked() }
    }

    private fun bindExchangeCard(card: ExchangeContactViewModel.ExchangeCardState) {
        // Binding a card enables connect, even if an earlier buttonState disabled it. A later
        // buttonState can switch it off again.
        btnConnect.isEnabled = true
        txtExchangeCard.text = getString(R.string.exchange_contact_give_msg, card.contact.displayName, card.cardModel?.identityName)
        imgExchangeCard.setImageDrawable(card.cardModel?.color?.colorFor(imgExchangeCard.context))

        exchangeConnectContainer.visibility = card.visibility
    }

    private fun updateButtons(state: ExchangeContactViewModel.ButtonState) {
        imgExchangeCard.visibility = state.cardVisibility
        txtExchangeCard.visibility = state.cardVisibility

        txtExchangeDifferentCard.visibility = state.differentCardVisibility
        btnConnect.isEnabled = state.buttonEnabled
        btnConnect.text = state.buttonText
    }

    /**
     * Each cardList emission builds and shows a new sheet. It uses the class-name tag that
     * onCreate looks up to reattach the callback after the screen is recreated.
     */
    private fun showCardChooser(cards: List<CardModel>) {
        val cardPicker = CardPickerBottomSheet.newInstance(cards, R.string.exchange_contact_card_chooser_title)
        cardPicker.onCardSelected = { card ->
            viewModel.selectCard(card)
        }

        cardPicker.show(supportFragmentManager, CardPickerBottomSheet::class.java.simpleName)
    }
}
