/*
 * Shows contact-list sort and display options inside a bottom sheet, backed by a view model.
 * onCreate inflates the layout, wires the toolbar, the bottom sheet behavior and six radio
 * buttons, subscribes to view model state, then calls load. Radio clicks only notify the view
 * model, and observed state sets which buttons are checked. Sheet state changes recolor the status
 * bar, and hiding the sheet finishes the activity.
 */
package play.me.hihello.app.presentation.ui.contacts.index

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.helpers.livedata.observe

class ContactListOptionsActivity : AppCompatActivity() {

    private val viewModel by viewModel<ContactListOptionsViewModel>()
    private val bottomSheetCallback = BottomSheetCallback()

    /**
     * Collapsed or expanded sets a white status bar; hidden closes the screen; every other state,
     * such as dragging or settling, may switch the bar to transparent.
     */
    private inner class BottomSheetCallback : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_EXPANDED -> {
                    updateStatusBar(false)
                }
                BottomSheetBehavior.STATE_HIDDEN -> {
                    // Finishes without setResult, so the caller gets Android's default
                    // RESULT_CANCELED, unlike a back press.
                    finish()
                }
                else -> {
                    // Transparency applies only while the sheet's top edge sits below its parent's
                    // top, so a sheet pushed flush to the top keeps the current color.
                    if (bottomSheet.top > 0) {
                        updateStatusBar(transparent = true)
                    }
                }
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    private fun initViews() {
        val appBar = findViewById<HelloAppBarLayout>(R.id.contactListOptionsAppBar)
        val toolbar = appBar.findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)
        findViewById<HelloAppBarLayout>(R.id.contactListOptionsAppBar)
            .findViewById<Toolbar>(R.id.toolbar)
            .setTitle(R.string.contact_list_options_title)

        findViewById<HelloAppBarLayout>(R.id.contactListOptionsAppBar)
            .findViewById<Toolbar>(R.id.toolbar)
            .setNavigationIcon(R.drawable.ic_back_purple)
        findViewById<HelloAppBarLayout>(R.id.contactListOptionsAppBar)
            .findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener {
                onBackPressed()
            }

        BottomSheetBehavior.from(findViewById<ConstraintLayout>(R.id.shareBottomSheet)).apply {
            // When the view model reports false, the sheet can never reach STATE_HIDDEN, so
            // swiping down cannot close the screen.
            isHideable = viewModel.isHideable()
            addBottomSheetCallback(bottomSheetCallback)
        }

        // A click does not decide the final checked state; the observer in observeViewModel
        // rewrites all six buttons from the view model's state.
        findViewById<RadioButton>(R.id.btnSortAlphaFirst).setOnClickListener {
            viewModel.onSortAlphaFirstClicked()
        }

        findViewById<RadioButton>(R.id.btnSortAlphaLast).setOnClickListener {
            viewModel.onSortAlphaLastClicked()
        }

        findViewById<RadioButton>(R.id.btnSortRecentFirst).setOnClickListener {
            viewModel.onSortRecentFirstClicked()
        }

        findViewById<RadioButton>(R.id.btnSortRecentLast).setOnClickListener {
            viewModel.onSortRecentLastClicked()
        }

        findViewById<RadioButton>(R.id.btnDisplayList).setOnClickListener {
            viewModel.onDisplayListClicked()
        }

        findViewById<RadioButton>(R.id.btnDisplayGrid).setOnClickListener {
            viewModel.onDisplayGridClicked()
        }
    }

    override fun onBackPressed() {
        // Covers both the system back key and the toolbar navigation icon, which calls this
        // method.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_list_options)

        initViews()
        observeViewModel()

        // Load runs after the observer is registered, so the state it produces is applied to the
        // radio buttons.
        viewModel.load()
    }

    private fun observeViewModel() {
        // Each emitted state sets every button, so any button the state does not select is
        // unchecked.
        observe(viewModel.getState(), this) {
            findViewById<RadioButton>(R.id.btnSortAlphaFirst).isChecked = it.isSortAlphaFirst()
            findViewById<RadioButton>(R.id.btnSortAlphaLast).isChecked = it.isSortAlphaLast()
            findViewById<RadioButton>(R.id.btnSortRecentFirst).isChecked = it.isSortRecentFirst()
            findViewById<RadioButton>(R.id.btnSortRecentLast).isChecked = it.isSortRecentLast()
            findViewById<RadioButton>(R.id.btnDisplayList).isChecked = it.isDisplayList()
            findViewById<RadioButton>(R.id.btnDisplayGrid).isChecked = it.isDisplayGrid()
        }
    }

    private fun updateStatusBar(transparent: Boolean) {
        // Passing true gives a fully transparent bar, and passing false gives the white color
        // resource.
        window.statusBarColor = if (transparent) {
            Color.TRANSPARENT
        } else {
            ContextCompat.getColor(this, R.color.white)
        }
    }
}
