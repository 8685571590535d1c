package play.me.hihello.app.presentation.ui.exchange.contact

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.data.repository.ExchangeRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.models.ExchangeContactParcel
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel

/** Opens the exchange screen for a card seen through a link or an exchange request. */
fun exchangeContactIntent(context: Context, parcel: ExchangeContactParcel) =
    Intent(context, ExchangeCardDetailsActivity::class.java).putExtra("Extra:ExchangeContactParcel", parcel)

/**
 * The exchange screen: someone's card (through a link or their request), the account's card given
 * for it (the first, or one picked), and Connect, which exchanges the two on the server.
 */
class ExchangeContactViewModel(
    private val context: Context,
    private val exchanges: ExchangeRepository,
    private val cards: CardRepository
) : ViewModel() {

    data class ExchangeCardState(val contact: ContactModel, val cardModel: CardModel?, val visibility: Int)

    data class ButtonState(val cardVisibility: Int, val differentCardVisibility: Int, val buttonEnabled: Boolean, val buttonText: CharSequence)

    /** The contact the exchange made. */
    data class ExchangeResult(val contact: ContactModel)

    val exchangeCard = MutableLiveData<ExchangeCardState>()
    val buttonState = MutableLiveData<ButtonState>()
    val cardList = MutableLiveData<List<CardModel>>()
    val exchangeResult = MutableLiveData<ExchangeResult>()

    private var parcel: ExchangeContactParcel? = null
    private var card: CardModel? = null

    fun load(parcel: ExchangeContactParcel?) {
        this.parcel = parcel ?: return
        card = parcel.associatedCardModel
        // Without a card given, the account's first card is shown once it has loaded.
        if (card != null || parcel.isSelf) show(R.string.exchange_contact_connect) else viewModelScope.launch {
            card = (cards.getCards() as? FirebaseSuccess)?.value?.firstOrNull()
            show(R.string.exchange_contact_connect)
        }
    }

    fun onDifferentCardClicked() {
        viewModelScope.launch { (cards.getCards() as? FirebaseSuccess)?.let { cardList.fire(it.value) } }
    }

    fun selectCard(card: CardModel) {
        this.card = card
        show(R.string.exchange_contact_connect)
    }

    fun onConnectClicked() {
        val parcel = parcel ?: return
        val card = card ?: return
        buttonState.value = ButtonState(View.VISIBLE, View.GONE, false, context.getString(R.string.exchange_contact_connecting))
        viewModelScope.launch {
            when (val result = exchanges.exchange(parcel.publicId, parcel.shareToken, card.id)) {
                is FirebaseSuccess -> {
                    exchangeResult.value = ExchangeResult(result.value)
                    exchangeCard.value = ExchangeCardState(result.value, card, View.GONE)
                }
                else -> show(R.string.exchange_contact_failed)
            }
        }
    }

    /** The account's own card can't be exchanged; nor can anything without a card to give. */
    private fun show(buttonText: Int) {
        val parcel = parcel ?: return
        val visibility = if (parcel.isSelf) View.GONE else View.VISIBLE
        exchangeCard.value = ExchangeCardState(parcel.contactModel, card, visibility)
        buttonState.value = ButtonState(visibility, visibility, card != null && !parcel.isSelf, context.getString(buttonText))
    }
}
