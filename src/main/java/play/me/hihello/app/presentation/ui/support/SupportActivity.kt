/*
 * Shows a support message form, passes each edit of the message field to SupportViewModel and
 * sends the message from the toolbar menu. onCreate builds the layout, the toolbar and the text
 * listener, subscribes to the view model's LiveData, and only then calls initialize with the
 * support type read from the launching intent. The supportModel observer fills in the sender,
 * hint, message and title. Separate events show an empty-message alert, an error snackbar, the
 * progress bar and, after a send succeeds, a success alert before the activity finishes one second
 * later.
 */
package play.me.hihello.app.presentation.ui.support

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import play.me.hihello.app.helpers.activity.alert
import play.me.hihello.app.helpers.activity.errorSnack
import play.me.hihello.app.helpers.ui.focusInput
import play.me.hihello.app.helpers.ui.textChanges
import play.me.hihello.app.helpers.ui.updateText
import play.me.hihello.app.helpers.livedata.observeNonNull
import kotlinx.android.synthetic.main.activity_support.*
import kotlinx.android.synthetic.main.activity_support.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.data.models.SupportType

class SupportActivity : AppCompatActivity() {

    private val viewModel: SupportViewModel by viewModel()

    private fun setupToolbar() {
        setSupportActionBar(supportAppBarContainer.toolbar)
        supportAppBarContainer.toolbar.apply {
            setNavigationIcon(R.drawable.ic_x_purple)
            setNavigationOnClickListener {
                finish()
            }
        }
    }

    private fun setupMessageField() {
        edtSupportMsg.textChanges {
            viewModel.updateMessage(it)
        }
    }

    companion object {
        const val SUPPORT_TYPE_KEY = "Extra:SupportType"
        /**
         * Milliseconds between the success alert and finishing the activity.
         */
        private const val ACTIVITY_FINISH_DELAY = 1000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        setupToolbar()
        setupMessageField()

        observeViewModel()

        // The extra holds an ordinal of SupportType, and when it is absent it defaults to 0, the
        // first constant. An ordinal outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        val supportType = SupportType.values()[intent.getIntExtra(SUPPORT_TYPE_KEY, 0)]
        viewModel.initialize(supportType)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.support_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the send item is handled here, but every item still falls through to the
        // superclass.
        if (item.itemId == R.id.action_send_support) {
            viewModel.send()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun observeViewModel() {
        viewModel.let {
            it.supportModel.observeNonNull(this) { model ->
                txtFromField.text = model.from
                edtSupportMsg.hint = model.msgHint
                edtSupportMsg.updateText(model.message)
                // The activity's title, which the toolbar shows; set on the toolbar alone, it would be
                // replaced by the activity's label once onPostCreate runs.
                setTitle(model.pageTitle)
                // Runs on each model emission, so the message field takes focus again whenever the
                // model changes.
                edtSupportMsg.focusInput()
            }
            it.msgErrorEvent.observeNonNull(this) {
                alert(this, R.string.support_empty_msg)
            }
            it.genericErrorEvent.observeNonNull(this) { errorString ->
                errorSnack(this, errorString)
            }
            it.loadingVisibility.observeNonNull(this) { visibility ->
                supportProgress.visibility = visibility
            }
            it.emailSentEvent.observeNonNull(this) {
                alert(this, R.string.support_msg_success)
                // Finishing is posted to the content view's queue to run 1000 ms later instead of
                // at once, which leaves the success alert on screen for that time.
                findViewById<View>(android.R.id.content).postDelayed({ finish() }, ACTIVITY_FINISH_DELAY)
            }
        }
    }
}
