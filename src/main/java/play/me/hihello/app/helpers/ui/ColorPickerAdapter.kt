/*
 * Shows the ten card colours as ticked or plain swatches and reports taps. The adapter does not
 * move the tick itself, so the caller passes a fresh palette through setColors.
 */
package play.me.hihello.app.helpers.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import play.me.hihello.app.R
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.presentation.ui.custom.RoundedColorSwatch

/** A card colour (index 0-9, CardDataModel.Color) and whether it is the card's. */
data class ColorModel(val color: Int, val isSelected: Boolean) {
    /**
     * palette(3) gives ten models with only index 3 selected; a value outside 0..9 selects none.
     */
    companion object {
        /** The ten card colours, [selected] marked. */
        fun palette(selected: Int) = (0..9).map { ColorModel(it, it == selected) }
    }
}

/** The card colours as swatches, the selected one ticked; a tap reports the colour and its place. */
class ColorPickerAdapter(private var colors: List<ColorModel>) : RecyclerView.Adapter<ColorPickerAdapter.Holder>() {

    class Holder(val swatch: RoundedColorSwatch) : RecyclerView.ViewHolder(swatch)

    private var listener: ((ColorModel, Int) -> Unit)? = null

    fun setOnColorSelectedListener(listener: (ColorModel, Int) -> Unit) {
        this.listener = listener
    }

    /**
     * Both setters write the one listener field, so each replaces whatever the other set before.
     */
    fun setOnColorClick(listener: (ColorModel) -> Unit) = setOnColorSelectedListener { color, _ -> listener(color) }

    fun setColors(colors: List<ColorModel>) {
        this.colors = colors
        notifyDataSetChanged()
    }

    fun setItems(colors: List<ColorModel>) = setColors(colors)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_color, parent, false) as RoundedColorSwatch)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val model = colors[position]
        holder.swatch.setSwatchColor(ColorMapper.colorRes(model.color))
        holder.swatch.setImageResource(if (model.isSelected) R.drawable.ic_check_24dp else 0)
        // The place is read at tap time and may be RecyclerView.NO_POSITION (-1) if the tap lands
        // while the data is changing.
        holder.swatch.setOnClickListener { listener?.invoke(model, holder.adapterPosition) }
    }

    override fun getItemCount() = colors.size
}
