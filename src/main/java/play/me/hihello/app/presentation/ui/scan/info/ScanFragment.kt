/*
 * Lists the user's scans and lets them start a new one. Taps, swipe-to-refresh and the activity's
 * floating scan button are forwarded to ScanViewModel. Its LiveData streams drive the list, the
 * available count, the message, the activity's progress overlay, toasts and a success dialog. When
 * the view model asks for the camera, the fragment launches it with request code 0 and refreshes
 * after a successful result. onViewCreated sets up the views and toolbar before it starts the view
 * model, and onDestroyView hides and detaches the shared floating button.
 */
package play.me.hihello.app.presentation.ui.scan.info

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.android.synthetic.main.fragment_scan.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.presentation.ui.scan.info.ScanListAdapter
import play.me.hihello.app.helpers.activity.showToast
import play.me.hihello.app.helpers.livedata.observe
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.BlockingProgressView
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.main.MainViewModel
import play.me.hihello.app.presentation.ui.models.ScanModel
import play.me.hihello.app.presentation.ui.scan.camera.CameraIntentFactory
import play.me.hihello.app.presentation.ui.share.app.ShareIntentFactory

class ScanFragment : BaseFragment(R.layout.fragment_scan) {

    companion object

    private val viewModel: ScanViewModel by viewModel()

    /**
     * The cast requires the host activity to be a MainActivity. It runs once on first access, and
     * any other host type throws ClassCastException.
     */
    private val mainViewModel: MainViewModel? by lazy {
        activity?.let { (it as MainActivity).viewModel }
    }

    /**
     * The adapter starts empty, and bindScans replaces its items each time scansModel emits.
     */
    private val scanAdapter by lazy {
        ScanListAdapter(listOf())
    }

    override fun observeViewModel() {
        // The progress overlay belongs to the activity layout. If the activity or the view is
        // missing, the update is skipped.
        observe(viewModel.progressModel, this) { progressModel ->
            activity?.let { activity ->
                activity.findViewById<BlockingProgressView?>(R.id.mainProgress)?.let {
                    it.visibility = progressModel.visibility
                    it.setProgressMessage(progressModel.stringRes)
                }
            }
        }

        observe(viewModel.scansModel, this) { model ->
            bindScans(model)
        }

        observe(viewModel.loadError, this) {
            activity?.showToast(R.string.scan_load_error)
        }

        observe(viewModel.noCameraAvailable, this) {
            activity?.showToast(R.string.scan_error_no_camera)
        }

        // Request code 0 is the value onActivityResult checks before refreshing. previousJobId is
        // passed through to the camera intent.
        observe(viewModel.openCameraRequest, this) { previousJobId ->
            // Open camera view for a capture attempt
            startActivityForResult(
                activity?.let { CameraIntentFactory.create(it, previousJobId) },
                0
            )
        }

        observe(viewModel.messageVisibility, this) { visibility ->
            txtMsg.visibility = visibility
        }

        observe(viewModel.refreshing, this) { refreshing ->
            swipeRefreshScans.isRefreshing = refreshing
        }

        observe(viewModel.requestResult, this) {
            showSuccessDialog()
        }
    }

    /**
     * The positive button needs a listener. This one does nothing because AlertDialog closes
     * itself when a button is pressed.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(
            dialog: DialogInterface,
            which: Int
        ) {
            // no-op
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed camera session leaves the list unchanged.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            0 -> {
                // refresh scans list
                viewModel.refresh()
            }
        }
    }

    private fun setupToolbar() {
        activity?.run {
            // The toolbar lives in the activity's app bar. Its navigation icon shows the logo, and
            // tapping it opens the share screen.
            findViewById<HelloAppBarLayout?>(R.id.mainAppBarContainer)?.let {
                it.findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.scan_toolbar_title)
                it.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_hihello_corner_logo)
                it.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                    this@ScanFragment.startActivity(activity?.let { ShareIntentFactory.create(it) })
                }
            }
        }
    }

    private fun setupViews() {
        // Setup scans recycler view
        scansProcessingRecyclerView.layoutManager = LinearLayoutManager(activity)
        scansProcessingRecyclerView.adapter = scanAdapter
        scanAdapter.setOnCardSelected { scanModel ->
            viewModel.onCardSelected(scanModel)
        }

        // Setup refreshview
        swipeRefreshScans.setColorSchemeColors(
            ContextCompat.getColor(
                swipeRefreshScans.context,
                R.color.colorPrimary
            )
        )

        swipeRefreshScans.setOnRefreshListener {
            viewModel.refresh()
        }

        // Floating scan button
        activity?.findViewById<FloatingActionButton?>(R.id.btnScanCard)?.show()
        // The floating button belongs to the activity rather than this fragment. That is why it is
        // shown and wired here and undone in onDestroyView.
        activity?.findViewById<FloatingActionButton?>(R.id.btnScanCard)?.setOnClickListener {
            viewModel.onScanCardClicked()
        }

        // Other scans needed text
        btnWantMoreScans.setOnClickListener {
            viewModel.onWantMoreScansClicked()
        }
    }

    private fun showSuccessDialog() {
        activity?.let {
            AlertDialog.Builder(it)
                .setMessage(getString(R.string.scan_scan_request_success_dialog_msg))
                .setPositiveButton(
                    R.string.dismiss_got_it,
                    DismissClickListener
                )
                .show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.findViewById<FloatingActionButton?>(R.id.btnScanCard)?.hide()
        // Removing the listener keeps taps from reaching this fragment's view model once its view
        // is gone.
        activity?.findViewById<FloatingActionButton?>(R.id.btnScanCard)?.setOnClickListener(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        setupToolbar()
        // The view model starts after the views exist, because its observers write to them.
        // Without a MainViewModel, the load flag falls back to true.
        viewModel.start(activity, mainViewModel?.shouldLoad() ?: true)
        mainViewModel?.markScanShown(true)
    }

    private fun bindScans(model: ScanModel) {
        scanAdapter.setItems(model.cardScanModels)
        // The available count from the model is formatted into the scan_scans_available string.
        txtScansAvailable.text =
            getString(R.string.scan_scans_available, model.availableCount)
    }

}
