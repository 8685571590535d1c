/*
 * Shows the groups as tiles from a private copy of the submitted list. The drag helper calls
 * moveItem for each step, which reorders that copy and the tiles together. onMoveFinished then
 * hands the whole new order to the listener once, and a tap passes its tile's group to the click
 * listener.
 */
package play.me.hihello.app.presentation.ui.contacts.groups

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import play.me.hihello.app.R
import play.me.hihello.app.helpers.ui.ContactGroupsItemBinder
import play.me.hihello.app.presentation.ui.models.ContactGroupModel

/** The group tiles: title and count; they can be dragged into another order. */
class ContactGroupsAdapter : RecyclerView.Adapter<ContactGroupsAdapter.Holder>(), ContactGroupsItemBinder.Movable {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private val groups = mutableListOf<ContactGroupModel>()
    private var listChanged: ((List<ContactGroupModel>) -> Unit)? = null
    private var groupClicked: ((ContactGroupModel) -> Unit)? = null

    fun submitList(list: List<ContactGroupModel>) {
        groups.clear()
        groups.addAll(list)
        notifyDataSetChanged()
    }

    /** [listener] gets the order after each drag. */
    fun onListChanged(listener: ((List<ContactGroupModel>) -> Unit)?) {
        listChanged = listener
    }

    fun onGroupClicked(listener: (ContactGroupModel) -> Unit) {
        groupClicked = listener
    }

    override fun getItemCount() = groups.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.contact_group_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val group = groups[position]
        holder.itemView.findViewById<TextView>(R.id.txtContactGroupTitle).text = group.groupTitle
        holder.itemView.findViewById<TextView>(R.id.txtContactGroupCount).text = group.groupCount
        // The listener is read at tap time, so one set after binding still applies.
        holder.itemView.setOnClickListener { groupClicked?.invoke(group) }
    }

    override fun moveItem(from: Int, to: Int) {
        // Remove, then insert at the target: moving 0 to 2 in [A, B, C] gives [B, C, A].
        groups.add(to, groups.removeAt(from))
        notifyItemMoved(from, to)
    }

    override fun onMoveFinished() {
        // A copy is handed over, so later drags don't change the list the listener keeps.
        listChanged?.invoke(groups.toList())
    }
}
