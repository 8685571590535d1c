/*
 * Shows a three-column grid of field types and reports the user's pick to the presenter owned by
 * whichever edit activity hosts this fragment. onViewCreated builds the grid, retitles the host
 * activity's toolbar, then asks the presenter to load field types; observeData pushes each emitted
 * list into the adapter, and a tap sends the chosen item back to the presenter with the activity.
 * Under any other host the presenter is null, so nothing loads and taps do nothing.
 */
package play.me.hihello.app.presentation.ui.field

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import play.me.hihello.app.R.id as ViewIds
import play.me.hihello.app.helpers.livedata.observeChanges
import play.me.hihello.app.helpers.viewmodel.CardEditPresenter
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.cards.edit.CardEditActivity
import play.me.hihello.app.presentation.ui.contacts.edit.ContactEditActivity
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout

class FieldTypeChooserFragment : BaseFragment(R.layout.fragment_field_type) {
    /**
     * Resolved lazily on first use, after the fragment is attached; null for any host other than
     * the two edit activities, which turns every presenter call below into a no-op.
     */
    private val viewModel: CardEditPresenter? by lazy {
        when (activity) {
            is CardEditActivity -> (activity as CardEditActivity).viewModel
            is ContactEditActivity -> (activity as ContactEditActivity).viewModel
            else -> null
        }
    }
    /**
     * Created once per fragment instance and reattached to the new RecyclerView each time the view
     * is rebuilt.
     */
    private val adapter = FieldTypeAdapter()

    private fun setupToolbar() {
        // The toolbar belongs to the host activity's app bar, not to this fragment's layout; if
        // that container is absent the toolbar is left unchanged.
        activity?.findViewById<HelloAppBarLayout>(ViewIds.editAppBarContainer)?.let {
            it.findViewById<Toolbar>(ViewIds.toolbar).title = getString(R.string.edit_field_type_title)
            it.findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_back_purple)
            it.findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { activity?.onBackPressed() }
        }
    }

    private fun setupRecyclerView() {
        requireView().findViewById<RecyclerView>(ViewIds.fieldTypeRecyclerView).apply {
            // Three spans per row, so seven field types fill rows of 3, 3 and 1.
            layoutManager = GridLayoutManager(requireView().findViewById<RecyclerView>(ViewIds.fieldTypeRecyclerView).context, 3)
            adapter = this@FieldTypeChooserFragment.adapter

            // The activity may be null here if a click arrives after the fragment is detached; it
            // is passed on as is.
            this@FieldTypeChooserFragment.adapter.setOnItemClickListener { item ->
                viewModel?.selectFieldType(activity, item)
            }

            requireView().findViewById<RecyclerView>(ViewIds.fieldTypeRecyclerView).run {
                val divider =
                    ContextCompat.getDrawable(requireView().findViewById<RecyclerView>(ViewIds.fieldTypeRecyclerView).context, R.drawable.empty_space_divider)
                // The spacing decoration is added only when the drawable resolves; otherwise the
                // grid has no dividers.
                if (divider != null) {
                    val decoration =
                        DividerItemDecoration(requireView().findViewById<RecyclerView>(ViewIds.fieldTypeRecyclerView).context, DividerItemDecoration.VERTICAL)
                    decoration.setDrawable(divider)
                    requireView().findViewById<RecyclerView>(ViewIds.fieldTypeRecyclerView).addItemDecoration(decoration)
                }
            }
        }
    }

    override fun observeData() {
        // Each emitted list replaces the adapter's whole contents.
        viewModel?.fieldTypes()?.observeChanges(this) { models ->
            this.adapter.setData(models)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        setupToolbar()
        // Loading is requested only after the adapter and click listener are in place.
        viewModel?.loadFieldTypes()
    }
}
