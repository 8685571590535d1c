/*
 * Runs the card scanning screen from camera frames to a submitted scan job. Frames reach
 * analyzeFrame through the analyzer set in startCamera, which publishes the detection result and
 * any barcode URL. processDetection then turns detected objects into a DetectionStage. A captured
 * bitmap enters through onImageCaptured and becomes a ScannedCard once a card to link is known;
 * selectCard and retake change that pair, and submitProcessing writes, uploads and submits it.
 * initScanningSequenceOrNoOp loads the cards and scan status, and a capture that arrives before
 * loading ends is stored and replayed afterwards.
 */
package play.me.hihello.app.presentation.ui.scan.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.View
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.mlkit.vision.objects.DetectedObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import play.me.hihello.app.R
import play.me.hihello.app.data.models.CardScanAccountStatus
import play.me.hihello.app.data.models.Error
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.Success
import play.me.hihello.app.data.models.api.cardscanjob.CreateCardScanJobRequest
import play.me.hihello.app.data.provider.ObjectDetectionProvider
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.data.repository.ImageRepository
import play.me.hihello.app.data.repository.ScanRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.mlkit.camera.CONFIRM_MILLIS
import play.me.hihello.app.presentation.ui.mlkit.camera.GraphicOverlay
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.scan.info.scansLeft
import retrofit2.HttpException
import java.io.File

/**
 * The camera screen: finds a card in the frames and captures it once it has stayed in the reticle,
 * links the capture to one of the account's cards, and sends it as a scan job.
 */
class CardScanViewModel(
    private val context: Context,
    private val cards: CardRepository,
    private val scans: ScanRepository,
    private val images: ImageRepository
) : ViewModel() {

    /**
     * DETECTING means no object, DETECTED means an object not covering the overlay centre,
     * CONFIRMING means centred but not held long enough, and CONFIRMED means held as the target
     * for CONFIRM_MILLIS.
     */
    enum class DetectionStage { DETECTING, DETECTED, CONFIRMING, CONFIRMED }

    /** What the overlay shows: the stage, the object it is about and the frame it was found in. */
    data class ScanState(val stage: DetectionStage, val detectedObject: DetectedObject? = null, val frame: Bitmap? = null)

    /** A captured image and the card the scan will be linked to. */
    data class ScannedCard(val image: Bitmap?, val associatedCard: CardModel)

    private val state = MutableLiveData<ScanState>()
    private val detection = MutableLiveData<ObjectDetectionProvider.DetectionResult>()
    private val cardList = MutableLiveData<List<CardModel>>()
    private val scanned = MutableLiveData<ScannedCard>()
    /**
     * Starts as GONE, unlike the other streams, which start with no value.
     */
    private val progress = MutableLiveData(View.GONE)
    private val error = MutableLiveData<Throwable>()
    private val toast = MutableLiveData<Int>()
    private val contact = MutableLiveData<Uri>()
    private val url = MutableLiveData<String>()
    private val finish = MutableLiveData<Unit>()
    private val discardConfirm = MutableLiveData<Unit>()
    private val scanSuccess = MutableLiveData<Unit>()
    private val noScans = MutableLiveData<Unit>()
    private val scanRequestSuccess = MutableLiveData<Unit>()

    private val detector = ObjectDetectionProvider()
    /**
     * Used for setResult and starting activities; replaced on every init call and cleared by
     * onActivityDestroyed, because the ViewModel outlives the screen.
     */
    private var activity: Activity? = null
    private var controller: LifecycleCameraController? = null
    /**
     * Guards the one-time load in initScanningSequenceOrNoOp.
     */
    private var started = false
    /**
     * Marks that the card lookup has finished, so onImageCaptured can tell "no card yet" from "no
     * card at all".
     */
    private var loaded = false
    private var previousJobId: String? = null
    private var myCards = listOf<CardModel>()
    private var card: CardModel? = null
    private var image: Bitmap? = null
    /**
     * The tracking id currently being timed; null means no object is being confirmed.
     */
    private var confirming: Int? = null
    /**
     * Uptime in ms at which the tracked object first sat in the reticle.
     */
    private var confirmingSince = 0L

    fun scanState(): LiveData<ScanState> = state
    fun detectionResult(): LiveData<ObjectDetectionProvider.DetectionResult> = detection
    fun cardsToPick(): LiveData<List<CardModel>> = cardList
    fun scannedCard(): LiveData<ScannedCard> = scanned
    fun progressVisibility(): LiveData<Int> = progress
    fun errors(): LiveData<Throwable> = error
    fun toastMessage(): LiveData<Int> = toast
    fun contactUri(): LiveData<Uri> = contact
    fun barcodeUrl(): LiveData<String> = url
    fun finishEvent(): LiveData<Unit> = finish
    fun discardConfirmEvent(): LiveData<Unit> = discardConfirm
    fun scanSuccessEvent(): LiveData<Unit> = scanSuccess
    fun noScansEvent(): LiveData<Unit> = noScans
    fun scanRequestSuccessEvent(): LiveData<Unit> = scanRequestSuccess

    /**
     * Loads the cards a scan can be linked to (the first, or the rescanned job's) and checks that
     * scans are left; only once, as the screen may be created again.
     */
    fun initScanningSequenceOrNoOp(activity: Activity, previousJobId: String?) {
        // Assigned before the started check so a re-created screen replaces the stale reference
        // even when nothing reloads.
        this.activity = activity
        if (started) return
        started = true
        this.previousJobId = previousJobId
        state.value = ScanState(DetectionStage.DETECTING)
        viewModelScope.launch {
            // A failed card load still continues with myCards empty, so card ends up null.
            when (val result = cards.getCards()) {
                is FirebaseSuccess -> myCards = result.value
                is FirebaseError -> error.fire(result.value)
                else -> {}
            }
            // A failed status call counts as null: no rescan card lookup and no scans-left check.
            val status = (scans.getStatus() as? FirebaseSuccess)?.value
            // For a rescan, the associated identity of the job being redone picks the card; a
            // missing job or missing metadata leaves linked null.
            val linked = status?.jobs?.find { it.id == previousJobId }?.metadata?.associated_identity_id
            // Falls back to the first card; with no cards, card stays null.
            card = myCards.find { it.id == linked } ?: myCards.firstOrNull()
            // Example: limit 10 with 10 jobs inside the time range gives 0, so the no-scans event
            // fires.
            if (status != null && status.scansLeft() <= 0) noScans.fire(Unit)
            // Set before the replay so a capture without a card now produces the no-card toast
            // instead of being kept silently.
            loaded = true
            // a card captured meanwhile shows now
            image?.let { onImageCaptured(it) }
        }
    }

    fun onActivityDestroyed() {
        activity = null
    }

    /** Back always asks before the screen, and any capture not sent, is left. */
    fun handleBackPressed() = discardConfirm.fire(Unit)

    fun startCamera(owner: LifecycleOwner, preview: PreviewView, onFrame: (ImageProxy) -> Unit) {
        controller = LifecycleCameraController(preview.context).apply {
            // Frames are delivered on the main thread, and each one is passed straight to onFrame.
            setImageAnalysisAnalyzer(ContextCompat.getMainExecutor(preview.context)) { onFrame(it) }
            bindToLifecycle(owner)
            preview.controller = this
        }
    }

    fun captureImage(onCaptured: (ImageProxy) -> Unit) {
        // Does nothing before startCamera has set a controller; only success is handled, so
        // onCaptured is not called when a capture fails.
        controller?.takePicture(ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) = onCaptured(image)
        })
    }

    fun analyzeFrame(image: ImageProxy) = detector.process(image) { result ->
        detection.value = result
        // The URL is published only when it differs from the current value, so the same barcode
        // seen in consecutive frames does not notify observers again.
        detector.barcodeUrl(result.frame)?.let { if (it != url.value) url.value = it }
    }

    /**
     * The first object is considered: found, in the reticle (the overlay's middle), confirmed once
     * it has stayed there, as the overlay's [target], for CONFIRM_MILLIS.
     */
    fun processDetection(overlay: GraphicOverlay, frame: Bitmap, objects: List<DetectedObject>, target: Int?) {
        val detected = objects.firstOrNull()
        // The test is done in view coordinates. Example: a 1080x1920 overlay has its centre at
        // (540, 960), and the mapped box must contain that point.
        if (detected == null || !overlay.toViewRect(detected.boundingBox).contains(overlay.width / 2f, overlay.height / 2f)) {
            // Clearing this means the timer restarts from zero when an object comes back to the
            // centre.
            confirming = null
            state.value = ScanState(if (detected == null) DetectionStage.DETECTING else DetectionStage.DETECTED, detected, frame)
            return
        }
        // A different tracking id, such as a new card, restarts the timer.
        if (detected.trackingId != confirming) {
            confirming = detected.trackingId
            confirmingSince = SystemClock.uptimeMillis()
        }
        // Both conditions are needed. Example: centred since 5000 ms and now at 5000 +
        // CONFIRM_MILLIS gives CONFIRMED only if target equals the tracking id; otherwise the
        // stage stays CONFIRMING.
        val confirmed = target == detected.trackingId && SystemClock.uptimeMillis() - confirmingSince >= CONFIRM_MILLIS
        state.value = ScanState(if (confirmed) DetectionStage.CONFIRMED else DetectionStage.CONFIRMING, detected, frame)
    }

    fun onImageCaptured(bitmap: Bitmap) {
        image = bitmap
        // Before loading ends, the bitmap is only stored and initScanningSequenceOrNoOp replays it
        // later; after loading with no card, the no-card toast fires instead.
        val card = card ?: return if (loaded) toast.fire(R.string.card_scan_no_card) else Unit
        scanned.value = ScannedCard(bitmap, card)
    }

    /**
     * Hands the whole card list to the picker; the choice comes back through selectCard.
     */
    fun chooseDifferentCard() = cardList.fire(myCards)

    fun selectCard(card: CardModel) {
        this.card = card
        // image may be null here after retake, which gives a ScannedCard without an image.
        scanned.value = ScannedCard(image, card)
    }

    fun retake() {
        // Clearing confirming means the same object must be held in the reticle again before it is
        // confirmed.
        image = null
        confirming = null
        state.value = ScanState(DetectionStage.DETECTING)
    }

    /**
     * Uploads the capture and creates the scan job with [notes]. A rescan then closes the screen; a
     * job transcribed at once opens its contact; otherwise the next card can be scanned.
     */
    fun submitProcessing(notes: String) {
        // Needs both an image and a card; without either, nothing happens and no progress is
        // shown.
        val bitmap = image ?: return
        val card = card ?: return
        progress.value = View.VISIBLE
        viewModelScope.launch {
            // Uses a fixed name in the cache directory, so each submit overwrites the previous
            // file.
            val file = File(context.cacheDir, "scan.jpg")
            // JPEG at quality 90, written on the IO dispatcher to keep compression off the main
            // thread.
            withContext(Dispatchers.IO) { file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
            // Upload failures become errors. A job creation rejected with HTTP 429 fires the
            // no-scans event instead of an error, and blank notes are sent as null.
            when (val upload = images.upload(Uri.fromFile(file))) {
                is Error -> error.fire(upload.value)
                is Success -> when (val result = scans.createJob(CreateCardScanJobRequest(card.id, upload.value, previousJobId, notes.ifBlank { null }))) {
                    is FirebaseSuccess -> {
                        // Cleared only on success, so after any failure the same capture can be
                        // submitted again.
                        image = null
                        // RESULT_OK is set for every created job, whichever branch follows.
                        activity?.setResult(Activity.RESULT_OK)
                        when {
                            // A rescan is checked first, so it closes the screen even when the job
                            // is already completed.
                            previousJobId != null -> finish.fire(Unit)
                            result.value.state == CardScanAccountStatus.COMPLETED -> contact.fire(Uri.parse("contact:/${result.value.contact_id}"))
                            else -> scanSuccess.fire(Unit)
                        }
                    }
                    is FirebaseError -> if ((result.value as? HttpException)?.code() == 429) noScans.fire(Unit) else error.fire(result.value)
                    else -> {}
                }
                else -> {}
            }
            // Reached after every branch of the upload and job results, so progress is hidden
            // whatever the outcome.
            progress.value = View.GONE
        }
    }

    fun requestMoreScans() {
        viewModelScope.launch {
            // On success only an event fires; no status is reloaded here.
            when (val result = scans.requestMoreScans()) {
                is FirebaseSuccess -> scanRequestSuccess.fire(Unit)
                is FirebaseError -> error.fire(result.value)
                else -> {}
            }
        }
    }

    fun openUrl(url: String) {
        // Does nothing once the activity has been cleared.
        activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * The detector is closed together with the ViewModel.
     */
    override fun onCleared() = detector.close()
}
