/*
 * Binds a mutable list of cards to tiles and, as ContactGroupsItemBinder's Movable, reorders that
 * list live during a drag. moveItem shifts one card per step and remembers the first card dragged.
 * onMoveFinished then reports that card with its final index and forgets it. Callbacks are looked
 * up at tap time, so they may be set after binding.
 */
package play.me.hihello.app.helpers.cards

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import play.me.hihello.app.R
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.helpers.ui.ContactGroupsItemBinder
import play.me.hihello.app.presentation.ui.models.v2.CardModel

/**
 * The account's cards as tiles in the card colour: a tap opens one, a long press or its menu
 * button acts on it, and a card dragged to another place is reported with its new place.
 */
class CardsAdapter(private val cards: ArrayList<CardModel>) : RecyclerView.Adapter<CardsAdapter.Holder>(), ContactGroupsItemBinder.Movable {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val color: View = view.findViewById(R.id.cardItemColor)
        val name: TextView = view.findViewById(R.id.txtCardItemName)
        val displayName: TextView = view.findViewById(R.id.txtCardItemDisplayName)
        val menu: View = view.findViewById(R.id.btnCardItemMenu)
    }

    private var onClick: ((CardModel) -> Unit)? = null
    private var onLongClick: ((CardModel) -> Unit)? = null
    private var onMove: ((CardModel, Int) -> Unit)? = null
    private var onMenu: ((CardModel) -> Unit)? = null
    private var dragged: CardModel? = null

    fun setOnCardClickListener(listener: ((CardModel) -> Unit)?) {
        onClick = listener
    }

    fun setOnCardLongClickListener(listener: ((CardModel) -> Unit)?) {
        onLongClick = listener
    }

    fun setOnCardMoveListener(listener: ((CardModel, Int) -> Unit)?) {
        onMove = listener
    }

    fun setOnCardMenuListener(listener: (CardModel) -> Unit) {
        onMenu = listener
    }

    /**
     * Refills the list passed to the constructor in place, so the caller's ArrayList changes as
     * well.
     */
    fun updateCards(cards: List<CardModel>) {
        this.cards.clear()
        this.cards.addAll(cards)
        notifyDataSetChanged()
    }

    override fun moveItem(from: Int, to: Int) {
        // Only the first step of a drag sets dragged. For example, with [A, B, C] and A dragged
        // down: moveItem(0, 1) gives [B, A, C], moveItem(1, 2) gives [B, C, A], and onMoveFinished
        // reports A at 2.
        dragged = dragged ?: cards[from]
        cards.add(to, cards.removeAt(from))
        notifyItemMoved(from, to)
    }

    override fun onMoveFinished() {
        // Clearing dragged lets the next drag record its own card. A drop with no move reports
        // nothing.
        dragged?.let { onMove?.invoke(it, cards.indexOf(it)) }
        dragged = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val card = cards[position]
        holder.color.setBackgroundResource(ColorMapper.colorRes(card.color))
        holder.name.text = card.identityName
        holder.displayName.text = card.displayName
        holder.itemView.setOnClickListener { onClick?.invoke(card) }
        // Returning true consumes the long press, so no click follows it.
        holder.itemView.setOnLongClickListener { onLongClick?.invoke(card); true }
        holder.menu.setOnClickListener { onMenu?.invoke(card) }
    }

    override fun getItemCount() = cards.size
}
