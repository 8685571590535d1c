/*
 * Loads the account's scan status through ScanRepository and turns it into a ScanModel for the
 * scan tab: the scans left, whether more can be made, and one row per job with its image URI and
 * state text. The jobs list is kept so a tapped row can be checked against its job's state before
 * a rescan is requested. A load ends the same way after success or failure: progress is hidden and
 * refreshing is set to false.
 */
package play.me.hihello.app.presentation.ui.scan.info

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.CardScanAccountStatus
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.repository.ScanRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.models.ProgressModel
import play.me.hihello.app.presentation.ui.models.ScanModel

/** Scans the account may still make: its limit less the jobs made within the status's time range. */
internal fun CardScanAccountStatus.scansLeft(now: Long = System.currentTimeMillis()) =
    limit - jobs.count { it.created_at > now - timestamp_range }

/** The scan tab: the account's scan jobs, the scans left, asking for more and starting a scan. */
class ScanViewModel(private val context: Context, private val scans: ScanRepository) : ViewModel() {

    /**
     * Drives the main screen's blocking progress, not the pull-to-refresh indicator.
     */
    val progressModel = MutableLiveData<ProgressModel>()
    val scansModel = MutableLiveData<ScanModel>()
    val loadError = MutableLiveData<Throwable>()
    val noCameraAvailable = MutableLiveData<Unit>()
    /** The job to scan again, or "" for a new scan. */
    val openCameraRequest = MutableLiveData<String>()
    val messageVisibility = MutableLiveData<Int>()
    val refreshing = MutableLiveData<Boolean>()
    val requestResult = MutableLiveData<CardScanAccountStatus>()

    private var jobs = listOf<CardScanAccountStatus.HiHelloCardScanJob>()
    private var hasCamera = false

    /** Loads the scans, under the main screen's blocking progress when [showProgress]. */
    fun start(activity: FragmentActivity?, showProgress: Boolean) {
        // False when the activity is null, which routes scan taps to noCameraAvailable.
        hasCamera = activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) == true
        if (showProgress) progressModel.value = ProgressModel(View.VISIBLE, R.string.scan_loading)
        load()
    }

    fun refresh() {
        refreshing.value = true
        load()
    }

    private fun load() = viewModelScope.launch {
        when (val result = scans.getStatus()) {
            is FirebaseSuccess -> show(result.value)
            is FirebaseError -> loadError.fire(result.value)
            else -> {}
        }
        // Hidden even when showProgress was false, which does no harm because it only sets GONE.
        progressModel.value = ProgressModel(View.GONE)
        refreshing.value = false
    }

    private fun show(status: CardScanAccountStatus) {
        jobs = status.jobs
        // Example: limit 5, timestamp_range 1000 and now 10000: only jobs with created_at above
        // 9000 count, so two such jobs leave 3. The result can drop below zero if more jobs than
        // the limit fall in the window.
        val left = status.scansLeft()
        // The first three values all come from left: its text, whether it is positive, and GONE
        // when positive, otherwise VISIBLE.
        scansModel.value = ScanModel(left.toString(), left > 0, if (left > 0) View.GONE else View.VISIBLE, jobs.map {
            // States missing from stateText, for example any processing state, show the processing
            // text.
            ScanModel.CardScanModel(it.id, Uri.parse(it.metadata.storage_uri), context.getString(stateText[it.state] ?: R.string.scan_state_processing))
        })
        // The empty-list message depends only on whether there are jobs, not on scans left.
        messageVisibility.value = if (jobs.isEmpty()) View.VISIBLE else View.GONE
    }

    /** A finished job (done or failed) is scanned again. */
    fun onCardSelected(model: ScanModel.CardScanModel) {
        val state = jobs.find { it.id == model.jobId }?.state
        // Jobs in any other state are ignored; the job id reaches the camera as the job being
        // redone.
        if (state == CardScanAccountStatus.COMPLETED || state == CardScanAccountStatus.ERROR) openCameraRequest.fire(model.jobId)
    }

    /**
     * The empty id marks a new scan, which CameraIntentFactory leaves out of the intent.
     */
    fun onScanCardClicked() = if (hasCamera) openCameraRequest.fire("") else noCameraAvailable.fire(Unit)

    fun onWantMoreScansClicked() {
        viewModelScope.launch {
            // On success, the returned status goes out on requestResult; the list is not reloaded
            // here.
            when (val result = scans.requestMoreScans()) {
                is FirebaseSuccess -> requestResult.fire(result.value)
                is FirebaseError -> loadError.fire(result.value)
                else -> {}
            }
        }
    }

    /**
     * Initialised during construction, so it is ready before any method reads it even though it is
     * declared last.
     */
    private val stateText = mapOf(
        CardScanAccountStatus.COMPLETED to R.string.scan_state_completed,
        CardScanAccountStatus.ERROR to R.string.scan_state_error,
        CardScanAccountStatus.NOT_SUBMITTED to R.string.scan_state_not_submitted
    )
}
