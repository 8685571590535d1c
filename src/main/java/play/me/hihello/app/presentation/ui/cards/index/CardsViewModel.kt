package play.me.hihello.app.presentation.ui.cards.index

import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.Navigation
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.FirebaseCallResult
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.cards.edit.startCardEdit
import play.me.hihello.app.presentation.ui.models.CardSwipeModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel

/** The account's cards in their order, as the cards tab shows them (those matching the filter). */
class CardsViewModel(private val repository: CardRepository) : ViewModel() {

    val cards = MutableLiveData<List<CardModel>>()
    val loadingVisibility = MutableLiveData<Int>()
    val isRefreshing = MutableLiveData<Boolean>()
    val error = MutableLiveData<FirebaseError<*>>()

    private var all = listOf<CardModel>()
    private var query = ""

    /** Loads the cards each time the tab shows, with the progress while none is shown yet. */
    fun start(activity: FragmentActivity) {
        if (all.isEmpty()) loadingVisibility.value = View.VISIBLE
        load { repository.getCards() }
    }

    fun refreshCards() {
        isRefreshing.value = true
        load { repository.getCards() }
    }

    fun openCard(activity: FragmentActivity?, card: CardModel) {
        val controller = activity?.let { Navigation.findNavController(it, R.id.mainNavHostFragment) } ?: return
        val ids = cards.value.orEmpty().map { it.id }
        if (controller.currentDestination?.id == R.id.cardsFragment) {
            controller.navigate(R.id.actionCardsToCardSwipe, bundleOf("cardSwipeModel" to CardSwipeModel(ids, ids.indexOf(card.id))))
        }
    }

    /** Saves a card's new place; the server answers all cards in their new order. */
    fun moveCard(card: CardModel, position: Int) = load { repository.updateCardOrder(card.id, position) }

    fun editCard(activity: FragmentActivity?, card: CardModel) = activity?.startCardEdit(card)

    fun removeCard(id: String) = show(all.filter { it.id != id })

    /** A card made or changed elsewhere takes its place in the list. */
    fun selectCard(card: CardModel) {
        val others = all.filter { it.id != card.id }
        show(others.toMutableList().apply { add(card.order.coerceIn(0, others.size), card) })
    }

    fun filter(query: String) {
        this.query = query
        show(all)
    }

    private fun show(list: List<CardModel>) {
        all = list
        cards.value = list.filter { card ->
            listOf(card.identityName, card.displayName, card.company).any { it.contains(query, ignoreCase = true) }
        }
    }

    private fun load(request: suspend () -> FirebaseCallResult<List<CardModel>>) = viewModelScope.launch {
        val result = request()
        // A failed move shows the cards where they were.
        show(if (result is FirebaseSuccess) result.value else all.also { (result as? FirebaseError)?.let(error::fire) })
        loadingVisibility.value = View.GONE
        isRefreshing.value = false
    }
}
