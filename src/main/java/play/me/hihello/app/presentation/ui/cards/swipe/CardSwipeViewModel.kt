package play.me.hihello.app.presentation.ui.cards.swipe

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.presentation.ui.models.CardSwipeModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel

/** The cards of the swipe screen and the one on screen. */
class CardSwipeViewModel(private val repository: CardRepository) : ViewModel() {

    val cardSwipeLiveData = MutableLiveData<CardSwipeModel>()
    val cardLiveData = MutableLiveData<CardModel>()

    private val cards = mutableMapOf<String, CardModel>()
    private var position = 0

    /** Starts at the card tapped; a screen shown again keeps its place. */
    fun loadCardSwipe(model: CardSwipeModel) {
        if (cardSwipeLiveData.value != null) return
        position = model.currentPosition
        cardSwipeLiveData.value = model
        viewModelScope.launch {
            (repository.getCards() as? FirebaseSuccess)?.value?.forEach { cards[it.id] = it }
            setCurrentPosition(position)
        }
    }

    fun setCurrentPosition(position: Int) {
        this.position = position
        cardSwipeLiveData.value?.cardModelIds?.getOrNull(position)?.let(cards::get)?.let { cardLiveData.value = it }
    }

    /** A card changed elsewhere: shown at once when it is the one on screen. */
    fun onCardSelected(card: CardModel) {
        cards[card.id] = card
        setCurrentPosition(position)
    }

    /** Moves to [card] when the screen has it. */
    fun selectCard(card: CardModel) {
        val model = cardSwipeLiveData.value ?: return
        model.cardModelIds.indexOf(card.id).takeIf { it >= 0 }?.let { cardSwipeLiveData.value = model.copy(currentPosition = it) }
    }
}
