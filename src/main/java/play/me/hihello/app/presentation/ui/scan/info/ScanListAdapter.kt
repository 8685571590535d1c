/*
 * A RecyclerView adapter that shows one row per scan job, with its state text and image, and
 * forwards row taps to a listener set through setOnCardSelected. setItems replaces the whole list
 * and redraws every row.
 */
package play.me.hihello.app.presentation.ui.scan.info

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.scan_list_item.view.*
import play.me.hihello.app.R
import play.me.hihello.app.helpers.ui.loadImageFromUri
import play.me.hihello.app.presentation.ui.models.ScanModel

/** The scan jobs: the scanned image and the job's state; a tap hands the job on. */
class ScanListAdapter(private var items: List<ScanModel.CardScanModel>) : RecyclerView.Adapter<ScanListAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private var onCardSelected: ((ScanModel.CardScanModel) -> Unit)? = null

    fun setOnCardSelected(listener: (ScanModel.CardScanModel) -> Unit) {
        onCardSelected = listener
    }

    fun setItems(items: List<ScanModel.CardScanModel>) {
        this.items = items
        // Refreshes the whole data set, so every visible row is bound again.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.scan_list_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.itemView.txtScanState.text = item.text
        // When uri is null, the image view is left as the recycled row had it.
        item.uri?.let { holder.itemView.imgScan.loadImageFromUri(it.toString()) }
        // The lambda reads onCardSelected at tap time, so a listener set after binding still
        // applies; with none set, taps are ignored.
        holder.itemView.setOnClickListener { onCardSelected?.invoke(item) }
    }
}
