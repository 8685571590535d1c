package play.me.hihello.app.presentation.ui.custom

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Base of the app's screens: inflates [layoutResId] and, once the view exists, calls the observe
 * hooks. The screens name that hook differently, so each overrides the one it uses; the others do
 * nothing.
 */
abstract class BaseFragment(@LayoutRes layoutResId: Int) : Fragment(layoutResId) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel()
        observeData()
        observeState()
        setupObservers()
        subscribeEvents()
        observeNavigation()
        observeFormState()
        bindObservers()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearFindViewByIdCache()
    }

    open fun observeViewModel() {}

    open fun observeData() {}

    open fun observeState() {}

    open fun setupObservers() {}

    open fun subscribeEvents() {}

    open fun observeNavigation() {}

    open fun observeFormState() {}

    open fun bindObservers() {}

    /** Drops the views a subclass cached for its current view. */
    open fun clearFindViewByIdCache() {}
}
