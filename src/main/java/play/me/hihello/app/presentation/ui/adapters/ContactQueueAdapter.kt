/*
 * Lists pending requests from an ArrayList the caller passes in, which the adapter changes in
 * place. A swipe handled by SwipeCallback takes the row out, stores the position it had in
 * removedAt and then calls the swipe listener. restoreItem later puts the same Item back at that
 * stored position. setItems clears and refills the shared list. Taps on a row and swipes each go
 * to one listener, which is read when the event happens.
 */
package play.me.hihello.app.presentation.ui.adapters

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import play.me.hihello.app.R
import play.me.hihello.app.helpers.ui.loadAvatar
import play.me.hihello.app.presentation.ui.models.ContactQueueModel

/** The pending exchange requests: who asked and when; a row swiped away can be put back. */
class ContactQueueAdapter(private val items: ArrayList<Item>) : RecyclerView.Adapter<ContactQueueAdapter.Holder>() {

    /** One request; [model]'s tokenId is the request's id. */
    class Item(val model: ContactQueueModel)

    /**
     * Holds no view references, so each bind looks its views up by id.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Item is a plain class, so the map matches keys by instance: only the exact Item handed to
     * the swipe listener finds its old position.
     */
    private val removedAt = HashMap<Item, Int>()
    private var swiped: ((Item) -> Unit)? = null
    private var clicked: ((Item) -> Unit)? = null

    fun setItems(list: List<Item>) {
        // Refills the caller's list in place. removedAt is not cleared, so an item swiped before
        // the refill can still be restored at its old index.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /** Puts a swiped item back where it was. */
    fun restoreItem(item: Item) {
        // The stored position is removed once read. A second restore without a new swipe, or an
        // unknown item, goes to position 0. The position is capped at the current size: an item
        // swiped at 4 when only 2 items remain goes in at 2, the end.
        val position = (removedAt.remove(item) ?: 0).coerceAtMost(items.size)
        items.add(position, item)
        notifyItemInserted(position)
    }

    fun setOnSwipeListener(listener: (Item) -> Unit) {
        swiped = listener
    }

    fun setOnItemClickListener(listener: (Item) -> Unit) {
        clicked = listener
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.contact_queue_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = with(holder.itemView) {
        val item = items[position]
        findViewById<TextView>(R.id.txtQueueName).text = item.model.name
        findViewById<TextView>(R.id.txtQueueTime).text = item.model.timeRemaining
        loadAvatar(findViewById<ImageView>(R.id.imgQueueAvatar), item.model.profileImageUrl)
        // The listener is read at tap time, so one set after binding still applies.
        setOnClickListener { clicked?.invoke(item) }
    }

    /**
     * The order matters: the item is out of the list and its position stored before the listener
     * runs, so the listener can call restoreItem at once.
     */
    private fun swipe(position: Int) {
        val item = items.removeAt(position)
        removedAt[item] = position
        notifyItemRemoved(position)
        swiped?.invoke(item)
    }

    /** Swiping a row either way takes it out, over [background]. */
    class SwipeCallback(private val adapter: ContactQueueAdapter, private val background: Drawable) :
        ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

        /**
         * Dragging is off: rows cannot be reordered.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        /**
         * Passes the row's current adapter position, not the one it was bound at.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = adapter.swipe(viewHolder.adapterPosition)

        override fun onChildDraw(
            c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
        ) {
            val row = viewHolder.itemView
            // The background covers only the strip the row has left. A swipe right by 120 px fills
            // from left to left + 120, and a swipe left with dX = -120 fills from right - 120 to
            // right.
            background.setBounds(if (dX > 0) row.left else row.right + dX.toInt(), row.top, if (dX > 0) row.left + dX.toInt() else row.right, row.bottom)
            background.draw(c)
            // The background is drawn first, so the row slides over it.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }
}
