/*
 * Robolectric tests that drive card scanning end to end against the backend that ServerRule
 * provides, covering the main screen's scan tab, the CardScanActivity camera screen and requests
 * for more scans. Before each test the device reports a camera, camera and location permissions
 * are granted, and LifecycleCameraController.scene is set to a drawn bitmap that the camera is
 * shown instead of a real frame. A test may swap in a scene carrying a QR code before it opens the
 * camera. The helpers create jobs straight through ScanRepository and launch the camera with an
 * optional previous-job id. Assertions check both the views and the records the backend keeps on
 * the account, such as scanJobs, contacts and moreScansRequests.
 */
package play.me.hihello.app.scan

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.view.LifecycleCameraController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.data.models.CardScanAccountStatus
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.api.cardscanjob.CreateCardScanJobRequest
import play.me.hihello.app.data.repository.ScanRepository
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.scan.camera.CardPickerBottomSheet
import play.me.hihello.app.presentation.ui.scan.camera.CardScanActivity
import play.me.hihello.app.welcome.click
import play.me.hihello.app.welcome.dialog
import play.me.hihello.app.welcome.idle
import play.me.hihello.app.welcome.launch
import play.me.hihello.app.welcome.message

/**
 * Native graphics mode makes Bitmap and Canvas draw real pixels, which the drawn scene, the QR
 * code and the decoded card image all depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest {

    @get:Rule
    val server = ServerRule()

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        // withoutACameraTheScanTabIsHidden turns this feature back off after this setup has run.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // The default scene has no QR code, so the camera sees only the card.
        LifecycleCameraController.scene = scene()
    }

    /** A white card on a dark desk, upright, with a QR code of [qr] on it when given. */
    private fun scene(qr: String? = null) = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply {
        // The whole 480x640 frame is dark grey first, so the card stands out against it.
        eraseColor(Color.DKGRAY)
        // The card spans 400x320 pixels, from (40,160) to (440,480); the crop check in the reticle
        // test expects a width of 390..410 and a height of 310..330 around these sizes.
        Canvas(this).drawRect(40f, 160f, 440f, 480f, Paint().apply { color = Color.WHITE })
        // Without a QR string the elvis return leaves apply early, so the bitmap keeps only the
        // card.
        val code = qr?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 200, 200) } ?: return@apply
        // The 200x200 module matrix is set at offset (140,220), so it covers 140..340 by 220..420
        // and lies wholly inside the card.
        for (x in 0 until 200) for (y in 0 until 200) if (code[x, y]) setPixel(140 + x, 220 + y, Color.BLACK)
    }

    /**
     * The cast throws ClassCastException if the call does not return FirebaseSuccess, so a failed
     * job creation stops the test at this point.
     */
    private fun job(cardId: String) =
        (server.call { get<ScanRepository>().createJob(CreateCardScanJobRequest(cardId, "x")) } as FirebaseSuccess).value

    /**
     * The !! makes a missing view fail at once rather than hand back null.
     */
    private fun <T : View> Activity.view(id: Int) = findViewById<T>(id)!!

    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Returns false, instead of throwing, while the view does not exist yet, so it can be polled
     * by until before the screen is built.
     */
    private fun Activity.visible(id: Int) = findViewById<View>(id)?.visibility == View.VISIBLE

    /**
     * The extra is always put; when no id is given its value is null, and getStringExtra returns
     * null for it.
     */
    private fun camera(previousJobId: String? = null) = launch(CardScanActivity::class.java, Intent().putExtra("ExtraPreviousJobId", previousJobId))

    @Test
    fun theScanTabListsJobsWithScansLeftStartsScansAndAsksForMore() {
        val (account, cards) = server.account("Engines Ltd")
        val main = launch(MainActivity::class.java)
        main.view<BottomNavigationView>(R.id.mainBottomNavigationView).selectedItemId = R.id.scanFragment
        // The message view is what the tab shows before any job exists.
        server.until { main.visible(R.id.txtMsg) }
        assertEquals("10 scans available", main.text(R.id.txtScansAvailable))

        main.click(R.id.btnScanCard)
        // nextStartedActivityForResult removes the record it returns, so the null check after the
        // first row tap only sees starts made by that tap.
        val camera = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CardScanActivity::class.java.name, camera.component?.className)
        assertFalse(camera.hasExtra("ExtraPreviousJobId"))

        // the camera screen sent two scans; the first is done, and older than the 30 days the limit counts
        val done = job(cards[0].id)
        job(cards[0].id)
        // Index 1 is the job held in done, as the rescan check further down shows. With a limit of
        // 10, two jobs and this one dated outside the counted window, the tab should show 9.
        account.scanJobs[1] = account.scanJobs[1].copy(state = CardScanAccountStatus.COMPLETED, created_at = 1)
        // Answering the camera with RESULT_OK is what makes the tab reload its jobs.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null)
        val list = main.view<RecyclerView>(R.id.scansProcessingRecyclerView)
        server.until { list.childCount == 2 }
        assertEquals("9 scans available", main.text(R.id.txtScansAvailable))
        assertFalse(main.visible(R.id.txtMsg))
        assertEquals(listOf("Processing", "Done. Tap to scan again"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.txtScanState)!!.text.toString() })
        list.getChildAt(0).performClick()
        // Tapping a job that is still processing starts nothing.
        assertNull(shadowOf(main).nextStartedActivityForResult)
        list.getChildAt(1).performClick()
        // Tapping a finished job reopens the camera with that job's id as the previous job.
        assertEquals(done.id, shadowOf(main).nextStartedActivityForResult.intent.getStringExtra("ExtraPreviousJobId"))

        main.click(R.id.btnWantMoreScans)
        server.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.scan_scan_request_success_dialog_msg), dialog().message())
        // Exactly one request for more scans is recorded on the account.
        assertEquals(1, account.moreScansRequests.size)
    }

    @Test
    fun withoutACameraTheScanTabIsHidden() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        server.account("Engines Ltd")
        val main = launch(MainActivity::class.java)
        // The tab is removed from the menu once it loads, so the poll waits for findItem to return
        // null.
        server.until { main.view<BottomNavigationView>(R.id.mainBottomNavigationView).menu.findItem(R.id.scanFragment) == null }
    }

    @Test
    fun aCardHeldInTheReticleIsCapturedLinkedToTheFirstCardAndSent() {
        val (account, cards) = server.account("Engines Ltd", "Side Project")
        val scan = camera()
        // With the default scene the card is taken without any press of the capture button.
        server.until { scan.visible(R.id.cardScannedView) }
        assertEquals("Linked to ${cards[0].identityName}", scan.text(R.id.txtAssociatedWith))
        // The cropped card is wider than it is tall, so the horizontal image view is used.
        assertTrue(scan.visible(R.id.imgCardHorizontal))

        scan.view<TextView>(R.id.txtNotesEditText).text = "Met at the fair"
        scan.click(R.id.btnSubmitProcessing)
        server.until { scan.text(R.id.txtCardScanHeader) == app.getString(R.string.card_scanned_success_msg) }
        assertFalse(scan.visible(R.id.cardScannedView))
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        // single also checks that exactly one job was sent.
        val job = account.scanJobs.single()
        assertEquals(cards[0].id, job.metadata.associated_identity_id)
        assertNull(job.previous_job_id)
        // The notes typed on the camera screen end up on the contact the job created.
        assertEquals("Met at the fair", account.contacts.single { it.id == job.contact_id }.merged_details.notes.single().text)
        // the card alone, cut from the frame
        val image = URL(job.metadata.storage_uri).openStream().use { BitmapFactory.decodeStream(it) }
        assertTrue(image.width in 390..410 && image.height in 310..330)
    }

    @Test
    fun manualCaptureOtherCardBarcodeLinkAndLeaving() {
        val (_, cards) = server.account("Engines Ltd", "Side Project")
        LifecycleCameraController.scene = scene("https://example.com/ada")
        val scan = camera()
        // The QR code in the scene is read as a link, which then shows in its own container.
        server.until { scan.visible(R.id.barcodeUrlContainer) }
        assertEquals("https://example.com/ada", scan.text(R.id.txtUrlContainer))
        scan.click(R.id.barcodeUrlContainer)
        // Tapping the link opens its URL.
        assertEquals("https://example.com/ada", shadowOf(scan).nextStartedActivity.dataString)

        // Selects the second page of the camera screen, where the capture button appears.
        scan.view<ViewGroup>(R.id.titlePageIndicator).getChildAt(1).performClick()
        server.until { scan.visible(R.id.btnCapture) }
        scan.click(R.id.btnCapture)
        // After a manual capture the scanned view shows at once, with no wait.
        assertTrue(scan.visible(R.id.cardScannedView))
        // the whole upright preview
        assertTrue(scan.visible(R.id.imgCardVertical))

        scan.click(R.id.btnChooseDifferentCard)
        val picker = scan.supportFragmentManager.findFragmentByTag(CardPickerBottomSheet::class.java.simpleName) as CardPickerBottomSheet
        // With two cards on the account, the third child of the picker list is the row for
        // cards[1].
        picker.requireView().findViewById<ViewGroup>(R.id.pickerCardList)!!.getChildAt(2).performClick()
        idle()
        assertEquals("Linked to ${cards[1].identityName}", scan.text(R.id.txtAssociatedWith))

        // Going back with a card already captured asks whether to discard it, and the positive
        // button closes the screen.
        scan.onBackPressed()
        idle()
        assertEquals(app.getString(R.string.card_scan_discard_dialog_msg), dialog().message())
        dialog().click(DialogInterface.BUTTON_POSITIVE)
        assertTrue(scan.isFinishing)
    }

    @Test
    fun withNoScansLeftTheCameraOffersMore() {
        val (account) = server.account("Engines Ltd")
        // A limit of 0 makes the camera open with the no-scans dialog.
        account.scanLimit = 0
        val scan = camera()
        server.until { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.card_scan_no_scans_msg), dialog().message())
        // The negative button of that dialog sends a request for more scans, and the success
        // message then replaces it in the same dialog.
        dialog().click(DialogInterface.BUTTON_NEGATIVE)
        server.until { account.moreScansRequests.size == 1 && dialog().message() == app.getString(R.string.scan_scan_request_success_dialog_msg) }
        assertFalse(scan.isFinishing)
    }

    @Test
    fun aRescanIsLinkedLikeItsJobAndSentUnderItsIdThenCloses() {
        val (account, cards) = server.account("Engines Ltd", "Side Project")
        // The old job is linked to the second card, so the rescan has to take that link from the
        // job rather than default to the first card.
        val old = job(cards[1].id)
        val scan = camera(old.id)
        server.until { scan.visible(R.id.cardScannedView) }
        assertEquals("Linked to ${cards[1].identityName}", scan.text(R.id.txtAssociatedWith))
        scan.click(R.id.btnSubmitProcessing)
        // Unlike a first scan, which shows a success header, a rescan closes the screen once it is
        // sent.
        server.until { scan.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        // The new job is at index 0, and it carries the old job's id as previous_job_id.
        assertEquals(old.id, account.scanJobs[0].previous_job_id)
    }
}
