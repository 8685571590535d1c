/*
 * Shows a bottom sheet screen for the app itself, with buttons to leave a review or send feedback
 * and a menu action to share the app. The view model supplies the sheet's starting peek height and
 * carries out the review and share actions. One callback object follows the sheet's state: it
 * switches the status bar between white and transparent and closes the screen when the sheet is
 * hidden. The callback is attached in onCreate and detached in onDestroy.
 */
package play.me.hihello.app.presentation.ui.share.app

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.android.synthetic.main.activity_share_hi_hello.*
import kotlinx.android.synthetic.main.hello_app_bar_layout.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.data.models.SupportType
import play.me.hihello.app.presentation.ui.support.launchSupport

class ShareHiHelloActivity : AppCompatActivity() {
    private val viewModel: ShareHiHelloViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_hi_hello)

        // The peek height comes from the view model and is set once, before the state callback is
        // attached.
        BottomSheetBehavior.from(shareAppBottomSheet).let { behavior ->
            behavior.setPeekHeight(viewModel.getInitialSheetHeight())
            // The listener is one property instance, so the remove call in onDestroy can find this
            // same object.
            behavior.addBottomSheetCallback(bottomSheetListener)
        }

        setSupportActionBar(shareHiHelloAppBarContainer.toolbar)
        shareHiHelloAppBarContainer.toolbar.setNavigationOnClickListener { onBackPressed() }

        btnLeaveReview.setOnClickListener { viewModel.openAppStoreForReview() }

        btnSendFeedback.setOnClickListener { this.startActivity(launchSupport(SupportType.FEEDBACK)) }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.share_hihello_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        BottomSheetBehavior.from(shareAppBottomSheet).removeBottomSheetCallback(bottomSheetListener)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share_app -> viewModel.shareHiHello()
        }
        // The share action runs, but the result is still left to super, so this method never marks
        // the item as handled itself.
        return super.onOptionsItemSelected(item)
    }

    private val bottomSheetListener = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) { /*ignore*/ }

        // A resting sheet, whether expanded or collapsed, gets a white status bar. A hidden sheet
        // ends the activity. In any other state, such as dragging or settling, the bar turns
        // transparent only while the sheet's top edge is below the window top; for example, a top
        // of 120 px while dragging down gives a transparent bar.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.STATE_COLLAPSED ->
                    applyStatusBar(false)
                BottomSheetBehavior.STATE_HIDDEN ->
                    finish()
                else ->
                    if (bottomSheet.top > 0) applyStatusBar(true)
            }
        }
    }

    private fun applyStatusBar(transparent: Boolean) {
        window.statusBarColor = if (transparent) Color.TRANSPARENT else ContextCompat.getColor(this, R.color.white)
    }
}
