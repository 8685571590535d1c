/*
 * Shows one flat list mixing header rows and contact rows, with header rows pinned as sticky
 * headers through StickyHeaders. Callers replace the whole list through setItems, and every change
 * redraws all rows. The view type of a row is its layout resource id, so onCreateViewHolder
 * inflates that id directly. A tap on a contact row goes to whichever listener is set when the tap
 * happens, and release drops both the listener and the rows.
 */
package play.me.hihello.app.presentation.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.jay.widget.StickyHeaders
import play.me.hihello.app.R
import play.me.hihello.app.helpers.ui.loadAvatar
import play.me.hihello.app.presentation.ui.models.ContactListItem
import play.me.hihello.app.presentation.ui.models.ContactListModel
import play.me.hihello.app.presentation.ui.models.HeaderListModel

/** The contacts list: header rows and contact rows ([itemLayout]: a list row or a grid tile). */
abstract class ContactListAdapter(@LayoutRes private val itemLayout: Int) : RecyclerView.Adapter<ContactListAdapter.Holder>(), StickyHeaders {

    /**
     * Holds no view references, so each bind looks its views up by id.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Always replaced whole and never changed in place, so a list handed in is only read.
     */
    private var items = listOf<ContactListItem>()
    private var itemClicked: ((ContactListModel) -> Unit)? = null

    fun setItems(items: List<ContactListItem>) {
        this.items = items
        // There is no diffing: every visible row binds again.
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: (ContactListModel) -> Unit) {
        itemClicked = listener
    }

    /** Lets go of the items and the click listener when another adapter takes over. */
    fun release() {
        itemClicked = null
        // The empty list also redraws, which clears the rows on screen.
        setItems(listOf())
    }

    /**
     * getOrNull makes a position out of range count as a contact row instead of throwing.
     */
    fun isHeaderPosition(position: Int) = items.getOrNull(position) is HeaderListModel

    override fun isStickyHeader(position: Int) = isHeaderPosition(position)

    override fun getItemCount() = items.size

    /**
     * Returning the layout id as the view type lets onCreateViewHolder inflate it without a lookup
     * table.
     */
    override fun getItemViewType(position: Int) = if (isHeaderPosition(position)) R.layout.contact_list_header else itemLayout

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // A header row casts its root view to TextView, so the header layout's root must be a
        // TextView.
        when (val item = items[position]) {
            is HeaderListModel -> (holder.itemView as TextView).text = item.text
            is ContactListModel -> with(holder.itemView) {
                findViewById<TextView>(R.id.txtContactName).text = item.contactModel.displayName
                findViewById<TextView>(R.id.txtContactCompany).text = item.contactModel.company
                loadAvatar(findViewById<ImageView>(R.id.imgContactAvatar), item.contactModel.avatar?.imageUri)
                // The listener is read at tap time, so rows bound before setOnItemClickListener or
                // release still follow the current listener, and after release a tap does nothing.
                setOnClickListener { itemClicked?.invoke(item) }
            }
        }
    }
}

/**
 * Only the contact row layout differs between the two subclasses; header rows are the same.
 */
class ContactGridAdapter : ContactListAdapter(R.layout.contact_grid_item)

class ContactLinearAdapter : ContactListAdapter(R.layout.contact_list_item)
