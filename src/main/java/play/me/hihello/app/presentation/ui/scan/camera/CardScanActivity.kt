/*
 * Runs the card scanning screen. onCreate builds the views, sets up a two-page pager for auto and
 * manual capture, starts the camera or asks for camera permission, and subscribes to the view
 * model's LiveData streams before starting the scanning sequence. Camera frames go from
 * viewModel.startCamera through handleCameraFrame to viewModel.analyzeFrame. The view model sends
 * back detection results and scan states, which handleDetection and handleState turn into overlay
 * graphics. scanMode is shared state: page changes set AUTO or MANUAL, a confirmed auto capture
 * sets NONE, and the retake callback restores the mode that produced the image.
 */
package play.me.hihello.app.presentation.ui.scan.camera

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Size
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.camera.core.ImageProxy
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import play.me.hihello.app.helpers.ui.registerOnPageChangeListenerSimple
import play.me.hihello.app.helpers.activity.showErrorDialog
import play.me.hihello.app.helpers.ui.text
import play.me.hihello.app.helpers.livedata.observeLiveData
import play.me.hihello.app.helpers.ui.ContactSwipeAdapter

import kotlinx.android.synthetic.main.activity_card_scan.*

import org.koin.androidx.viewmodel.ext.android.viewModel

import play.me.hihello.app.R
import play.me.hihello.app.data.provider.ObjectDetectionProvider
import play.me.hihello.app.presentation.ui.main.MainIntentFactory
import play.me.hihello.app.presentation.ui.mlkit.camera.BoxProcessor
import play.me.hihello.app.presentation.ui.mlkit.camera.ConfirmProcessor
import play.me.hihello.app.presentation.ui.mlkit.camera.DetectedObjectResult
import play.me.hihello.app.presentation.ui.mlkit.camera.ObjectDetectorProcessor
import play.me.hihello.app.presentation.ui.mlkit.camera.OverlayProcessor
import play.me.hihello.app.presentation.ui.mlkit.camera.TextProcessor
import play.me.hihello.app.presentation.ui.models.v2.CardModel

class CardScanActivity : AppCompatActivity() {

    /**
     * While NONE, handleDetection stops forwarding results and handleState clears the overlay. A
     * retake sets the mode back to the one that produced the image.
     */
    private enum class ScanMode { AUTO, MANUAL, NONE }

    /**
     * Starts as AUTO to match page 0, the auto fragment added first in setUpViews.
     */
    private var scanMode = ScanMode.AUTO
    /**
     * Held as a field because captureFrame calls its capture methods directly, not only through
     * the pager.
     */
    private val scanResultFragment = ScanResultFragment()

    /**
     * Lazy because cameraGraphicOverlay is a synthetic view lookup that only resolves after
     * setContentView. confirmationRing and objectBoxRenderer share this instance.
     */
    private val confirmation by lazy { TextProcessor(cameraGraphicOverlay) }
    private val reticleAnimator by lazy { ObjectDetectorProcessor(cameraGraphicOverlay) }
    private val confirmationRing by lazy { ConfirmProcessor(cameraGraphicOverlay, confirmation) }
    private val reticleRenderer by lazy { BoxProcessor(cameraGraphicOverlay, reticleAnimator) }
    private val objectBoxRenderer by lazy { OverlayProcessor(cameraGraphicOverlay, confirmation) }

    /**
     * Koin's viewModel delegate resolves the instance lazily on first access.
     */
    val viewModel by viewModel<CardScanViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setBackgroundColor(Color.BLACK)
        setContentView(R.layout.activity_card_scan)
        setUpViews()
        observeViewModel()
        // Called after observeViewModel, so the observers are in place before the sequence starts.
        // The extra is null when the intent carries no previous job id.
        viewModel.initScanningSequenceOrNoOp(this, intent.getStringExtra("ExtraPreviousJobId"))
    }

    /**
     * Re-applies the immersive flags each time the window regains focus, because dialogs and
     * system bar gestures can leave the bars visible.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            enterImmersiveMode()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The immersive flags from enterImmersiveMode are reset after the view model has been told
        // the activity is gone.
        viewModel.onActivityDestroyed()
        restoreSystemUi()
    }

    /**
     * super is not called, so the back key never finishes the screen directly; the view model
     * decides. btnClose also comes here, and only the discard dialog's positive button calls
     * super.onBackPressed.
     */
    override fun onBackPressed() {
        viewModel.handleBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the camera request code is handled. hasCameraPermission is checked instead of
        // grantResults, so a cancelled request with an empty result array ends in the toast and
        // finish() unless the permission is already held.
        when (requestCode) {
            CAMERA_PERMISSION_REQUEST_CODE -> {
                if (hasCameraPermission()) {
                    startCamera()
                } else {
                    Toast.makeText(
                        this, R.string.card_scan_permission_denied_msg, Toast.LENGTH_SHORT
                    )
                        .show()
                    finish()
                }
            }
        }
    }

    private fun hasCameraPermission(): Boolean {
        // none returns true only when no entry is ungranted. With the single CAMERA entry, this is
        // a plain check of that permission.
        return requiredPermissions.none {
            ContextCompat.checkSelfPermission(
                this, it
            ) != PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Each stream maps to one UI action, with this activity passed as the owner of every
     * observation.
     */
    private fun observeViewModel() {
        viewModel.scanState().observeLiveData(this) { state ->
            handleState(state)
        }
        viewModel.detectionResult().observeLiveData(this) { detectionResult ->
            handleDetection(detectionResult)
        }
        viewModel.cardsToPick().observeLiveData(this) {
            showCardList(it)
        }
        viewModel.scannedCard().observeLiveData(this) {
            cardScannedView.showCard(it.associatedCard, it.image)
        }
        viewModel.finishEvent().observeLiveData(this) {
            finishWithResult()
        }
        viewModel.discardConfirmEvent().observeLiveData(this) {
            showDiscardConfirm()
        }
        viewModel.progressVisibility().observeLiveData(this) {
            cardScanBlockingProgress.visibility = it
        }
        viewModel.scanSuccessEvent().observeLiveData(this) {
            showScanSuccess()
        }
        viewModel.errors().observeLiveData(this) {
            showErrorDialog(this, it)
        }
        viewModel.toastMessage().observeLiveData(this) {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
        viewModel.contactUri().observeLiveData(this) {
            openMainScreen(it)
        }
        viewModel.barcodeUrl().observeLiveData(this) {
            showUrlBanner(it)
        }
        viewModel.noScansEvent().observeLiveData(this) {
            showNoScansMessage()
        }
        viewModel.scanRequestSuccessEvent().observeLiveData(this) {
            showScanSuccessMessage()
        }
    }

    private fun setUpViews() {

        cardScannedView.let {
            it.findViewById<TextView>(R.id.btnChooseDifferentCard).setOnClickListener { viewModel.chooseDifferentCard() }
            it.findViewById<TextView>(R.id.txtAssociatedWith).setOnClickListener { viewModel.chooseDifferentCard() }
            // Inside the inner lambda, it still refers to cardScannedView because the click
            // parameter is named _. The notes text is read at click time, not at setup.
            it.findViewById<Button>(R.id.btnSubmitProcessing).setOnClickListener { _ ->
                viewModel.submitProcessing(
                    it.findViewById<AppCompatEditText>(R.id.txtNotesEditText).text()
                )
            }
        }

        // Fragment order must match the tab titles and the page listener below: index 0 is auto
        // and index 1 is manual.
        val fragments = ArrayList<Fragment>().apply {
            add(CardScanAutoFragment())
            add(scanResultFragment)
        }
        val tabs = listOf(
            getString(R.string.card_scan_auto), getString(R.string.card_scan_manual)
        )
        cardScanViewPager.adapter = ContactSwipeAdapter(fragments, supportFragmentManager, tabs)
        titlePageIndicator.setViewPager(cardScanViewPager)
        // Every page switch clears the overlay. Page 0 hides the capture button and sets AUTO;
        // page 1 shows it and sets MANUAL.
        cardScanViewPager.registerOnPageChangeListenerSimple {
            when (it) {
                0 -> hideCaptureButton()
                1 -> showManualCapture()
            }
            cameraGraphicOverlay.clear()
        }
        btnCapture.setOnClickListener { captureFrame() }
        btnClose.setOnClickListener { onBackPressed() }
        // The camera is started last, after the pager and buttons exist. Otherwise it waits for
        // onRequestPermissionsResult.
        if (hasCameraPermission()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                this,
                requiredPermissions,
                CAMERA_PERMISSION_REQUEST_CODE
            )
        }
    }

    private fun showDiscardConfirm() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.card_scan_discard_dialog_title)
        builder.setMessage(R.string.card_scan_discard_dialog_msg)
        // Calls super.onBackPressed directly, because this class's override would only hand the
        // key back to the view model again.
        builder.setPositiveButton(R.string.dismiss_yes) { _, _ ->
            super.onBackPressed()
        }
        // The listener does nothing, so the cancel button just lets the dialog dismiss as
        // AlertDialog buttons do by default.
        builder.setNegativeButton(R.string.dismiss_cancel, DiscardCancelListener)
        val dialog = builder.create()
        dialog.show()
    }

    private fun showCardList(cards: List<CardModel>) {
        CardPickerBottomSheet.newInstance(cards, R.string.card_scan_bottom_sheet_header).apply {
            onCardSelected = { this@CardScanActivity.viewModel.selectCard(it) }
        }.show(supportFragmentManager, CardPickerBottomSheet::class.java.simpleName)
    }

    private fun openMainScreen(uri: Uri) {
        val intent = MainIntentFactory.forContactCreation(this, uri)
        // REORDER_TO_FRONT brings an existing main activity instance forward instead of stacking a
        // new one. This screen then finishes.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(intent)
        finish()
    }

    private fun showScanSuccessMessage() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.scan_scan_request_success_dialog_msg))
        builder.setPositiveButton(R.string.dismiss_got_it, ScanSuccessOkListener)
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Both listeners are replaced on every call, so tapping the banner opens the latest url. The
     * close button only hides the banner.
     */
    private fun showUrlBanner(url: String) {
        barcodeUrlContainer.visibility = View.VISIBLE
        txtUrlContainer.text = url

        barcodeUrlContainer.setOnClickListener { viewModel.openUrl(url) }
        btnUrlClose.setOnClickListener { barcodeUrlContainer.visibility = View.GONE }
    }

    private fun showNoScansMessage() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.card_scan_no_scans_title)
        builder.setMessage(R.string.card_scan_no_scans_msg)
        builder.setPositiveButton(R.string.dismiss_ok, NoScansOkListener)
        builder.setNegativeButton(
            R.string.card_scan_no_scans_want_more
        ) { _, _ -> viewModel.requestMoreScans() }
        val dialog = builder.create()
        dialog.show()
    }

    private fun hideCaptureButton() {
        btnCapture.visibility = View.INVISIBLE
        scanMode = ScanMode.AUTO
    }

    private fun showManualCapture() {
        btnCapture.visibility = View.VISIBLE
        scanMode = ScanMode.MANUAL
    }

    @SuppressLint("NewApi")
    private fun captureFrame() {

        // Below API 26 (O), the frame comes from viewModel.captureImage and the fragment converts
        // it to a bitmap. From O on, the fragment's capturePreviewBitmap supplies it directly.
        // @SuppressLint("NewApi") silences the lint check for that O-only branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            viewModel.captureImage {
                scanResultFragment.convertToBitmap(it) { image ->
                    processCapturedBitmap(image, ScanMode.MANUAL)
                }
            }
        } else {
            scanResultFragment.capturePreviewBitmap {
                processCapturedBitmap(it, ScanMode.MANUAL)
            }
        }
    }

    private fun showScanSuccess() {
        // Clicks the card view's retake button programmatically to reuse its existing handler
        // instead of repeating the reset here.
        cardScannedView.findViewById<TextView>(R.id.btnRetake).performClick()
        txtCardScanHeader.setText(R.string.card_scanned_success_msg)
        // After 5000 ms the header reverts to the helper text. The ?. covers a null synthetic
        // lookup if the views are gone by then.
        txtCardScanHeader.postDelayed({
            txtCardScanHeader?.setText(R.string.card_scan_helper_text)
        }, 5000)
    }

    /**
     * mode is captured for the retake callback. For example, a confirmed auto capture sets
     * scanMode to NONE, and retake later restores AUTO so detection resumes.
     */
    private fun processCapturedBitmap(image: Bitmap, mode: ScanMode) {
        viewModel.onImageCaptured(image)
        cardScannedView.setRetakeCallback {
            viewModel.retake()
            cardScannedView.visibility = View.GONE
            scanMode = mode
        }
    }

    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun handleCameraFrame(imageProxy: ImageProxy) {
        // Width and height are swapped on purpose: a 640x480 frame gives the overlay Size(480,
        // 640).
        cameraGraphicOverlay.setCameraInfo(Size(imageProxy.height, imageProxy.width))
        viewModel.analyzeFrame(imageProxy)
    }

    /**
     * The overlay is cleared and rebuilt on every state. DETECTING draws boxes only, DETECTED adds
     * objectBoxRenderer, and the confirm stages stop reticleAnimator and set the target.
     */
    private fun handleState(scanState: CardScanViewModel.ScanState) {
        cameraGraphicOverlay.clear()
        when (scanState.stage) {
            CardScanViewModel.DetectionStage.DETECTING -> {
                confirmation.reset()
                cameraGraphicOverlay.addGraphic(reticleRenderer)
                reticleAnimator.start()
            }
            CardScanViewModel.DetectionStage.DETECTED -> {
                confirmation.reset()
                cameraGraphicOverlay.addGraphic(objectBoxRenderer)
                cameraGraphicOverlay.addGraphic(reticleRenderer)
                reticleAnimator.start()
            }
            CardScanViewModel.DetectionStage.CONFIRMING -> {
                // The target is null when no detected object is attached to the state.
                confirmation.setTarget(scanState.detectedObject?.trackingId)
                reticleAnimator.stop()
                cameraGraphicOverlay.addGraphic(objectBoxRenderer)
                cameraGraphicOverlay.addGraphic(confirmationRing)
            }
            CardScanViewModel.DetectionStage.CONFIRMED -> {
                confirmation.setTarget(scanState.detectedObject?.trackingId)
                reticleAnimator.stop()
                cameraGraphicOverlay.addGraphic(objectBoxRenderer)
                // A bitmap is built only when both the object and the frame exist. The callback is
                // registered with AUTO before scanMode becomes NONE, so a retake resumes auto
                // scanning.
                if (scanState.detectedObject != null && scanState.frame != null) {
                    processCapturedBitmap(
                        DetectedObjectResult(
                            scanState.detectedObject,
                            scanState.frame
                        ).toBitmap(),
                        ScanMode.AUTO
                    )
                    scanMode = ScanMode.NONE
                    cameraGraphicOverlay.clear()
                }
            }
            else -> {
                // Ignore
            }
        }
        // In MANUAL or NONE, the graphics just added are removed again, so boxes only appear in
        // auto mode. invalidate still runs so the cleared overlay is redrawn.
        if (scanMode != ScanMode.AUTO) {
            cameraGraphicOverlay.clear()
        }
        cameraGraphicOverlay.invalidate()
    }

    /**
     * Ignored unless AUTO. Only the first object goes to objectBoxRenderer; with an empty list it
     * keeps the previous one, but processDetection still runs.
     */
    private fun handleDetection(results: ObjectDetectionProvider.DetectionResult) {
        if (scanMode == ScanMode.AUTO) {
            if (results.objects.isNotEmpty()) {
                objectBoxRenderer.setDetectedObject(results.objects[0])
            }
            // confirmation.target() carries the tracking id that handleState set during the
            // CONFIRMING and CONFIRMED stages.
            viewModel.processDetection(
                cameraGraphicOverlay, results.frame, results.objects, confirmation.target()
            )
        }
    }

    @SuppressLint("InlinedApi")
    private fun enterImmersiveMode() {
        // Hides the status and navigation bars and lays content out behind them. The LAYOUT flags
        // keep the layout from shifting when the bars reappear.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN.or(View.SYSTEM_UI_FLAG_IMMERSIVE).or(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            ).or(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN).or(View.SYSTEM_UI_FLAG_LAYOUT_STABLE).or(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            )
    }

    private fun restoreSystemUi() {
        // Only the layout flags are kept, so the bars become visible again while content still
        // extends behind them.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN.or(View.SYSTEM_UI_FLAG_LAYOUT_STABLE).or(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            )
    }

    private fun startCamera() {
        // Each analysed frame arrives through this callback. The method is only reached once
        // camera permission is held.
        viewModel.startCamera(this, cameraPreviewView) { image ->
            handleCameraFrame(image)
        }
    }

    companion object {
        /**
         * The number only needs to match the check in onRequestPermissionsResult.
         */
        private const val CAMERA_PERMISSION_REQUEST_CODE = 10
        private val requiredPermissions = arrayOf(Manifest.permission.CAMERA)
    }

}
