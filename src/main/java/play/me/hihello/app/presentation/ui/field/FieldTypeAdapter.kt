/*
 * Shows the field kinds as a list whose contents setData replaces wholesale. Each row binds the
 * kind's name with its icon above it. A tap hands the bound model to the listener.
 */
package play.me.hihello.app.presentation.ui.field

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.models.FieldTypeModel

/** The kinds of field to add, each with its icon and name; a tap picks one. */
class FieldTypeAdapter : RecyclerView.Adapter<FieldTypeAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.txtFieldTypeName)
    }

    private var types = listOf<FieldTypeModel>()
    /**
     * Null until setOnItemClickListener is called; taps before then do nothing.
     */
    private var listener: ((FieldTypeModel) -> Unit)? = null

    fun setOnItemClickListener(listener: (FieldTypeModel) -> Unit) {
        this.listener = listener
    }

    fun setData(types: List<FieldTypeModel>) {
        this.types = types
        // The whole list is replaced with no diffing, so every row is redrawn.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_field_type, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val type = types[position]
        holder.name.setText(type.text)
        // The drawable goes in the top slot (left, top, right, bottom), placing the icon above the
        // name.
        holder.name.setCompoundDrawablesWithIntrinsicBounds(0, type.drawable, 0, 0)
        // Captures the model bound at this position; rebinding the holder replaces the listener.
        holder.itemView.setOnClickListener { listener?.invoke(type) }
    }

    override fun getItemCount() = types.size
}
