/*
 * Drives the share screen the way a user would, with a ServerRule backend behind it. Each test
 * signs up a user with one card, opens the share screen for that card and checks what the other
 * person gets: the link inside the QR code, an emailed card, or a contact made with someone found
 * over Bluetooth. `card` sets the `uid` field, and the tests later use it to find the account in
 * the backend. Because of this, `card` must run before `share` and before `uid` is read, and the
 * last `card` call decides who is signed in.
 */
package play.me.hihello.app.share

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.bluetooth.service.BleAdvertisingService
import play.me.hihello.app.bluetooth.service.BleScanningService
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.api.account.OnboardingRequestModel
import play.me.hihello.app.data.repository.AccountRepository
import play.me.hihello.app.data.repository.ExchangeRepository
import play.me.hihello.app.presentation.ui.models.ProgressModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.share.identity.IdentityIntents
import play.me.hihello.app.presentation.ui.share.identity.ShareActivity
import play.me.hihello.app.presentation.ui.share.identity.ShareViewModel

@RunWith(RobolectricTestRunner::class)
class ShareCardTest {

    @get:Rule
    val server = ServerRule()

    /**
     * The application that Robolectric creates for the test; it is the context for intents,
     * strings and the shadowed services.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Overwritten by each `card` call, so after two calls it holds the second user, who is the one
     * signed in.
     */
    private var uid = ""

    /** A new user with one card, signed in. */
    private fun card(name: String): CardModel {
        uid = server.signUp().uid
        val request = OnboardingRequestModel(name, "Doe", "", "Acme", null, "", "$name@example.com", null, null)
        // The cast fails at once if onboarding returns anything but FirebaseSuccess, so a backend
        // error shows up here rather than in a later assertion.
        return (server.call { get<AccountRepository>().onboard(request) } as FirebaseSuccess).value
    }

    /** The card's share token, as the signed-in user asks for it. */
    private fun tokenOf(card: CardModel) = (server.call { get<ExchangeRepository>().getShareToken(card.id) } as FirebaseSuccess).value

    /**
     * `setup()` takes the screen through create, start and resume. The wait then holds until the
     * QR ImageView has a drawable. The safe call allows for the view not being there yet.
     */
    private fun share(card: CardModel): ShareActivity =
        Robolectric.buildActivity(ShareActivity::class.java, IdentityIntents.createIntent(app, card)).setup().get().also { activity ->
            server.waitFor { activity.findViewById<ImageView>(R.id.imgShareQr)?.drawable != null }
        }

    private fun Activity.page(index: Int) {
        // Moving the pager does nothing visible until the main looper runs, so the idle on the
        // next line lets page listeners and layout catch up before anything is asserted.
        findViewById<ViewPager>(R.id.shareViewPager)!!.currentItem = index
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Drags the share sheet from near its top to the bottom of the window, as a finger does. */
    private fun ShareActivity.dragSheetDown() {
        val sheet = findViewById<View>(R.id.shareBottomSheet)!!
        // Starts 20 px below the sheet's top edge in window coordinates, so the first touch lands
        // inside the sheet.
        val from = IntArray(2).also { sheet.getLocationInWindow(it) }[1] + 20f
        val to = window.decorView.height - 5f
        val down = SystemClock.uptimeMillis()
        // All events share one down time and sit 16 ms apart. The y value moves linearly from
        // `from` to `to` over 10 steps. For example, with from 120 and to 1915, step 5 is at
        // 1017.5.
        fun touch(action: Int, step: Int) =
            dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16L, action, sheet.width / 2f, from + (to - from) * step / 10, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, it) }
        touch(MotionEvent.ACTION_UP, 10)
        // Runs 20 × 100 ms = 2 s of looper time, which gives the sheet time to settle after the
        // release and to close the screen.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    @Test
    fun theQrCodeHoldsTheShareLinkAndDraggingTheSheetDownCloses() {
        val card = card("Ada")
        val activity = share(card)

        val bitmap = (activity.findViewById<ImageView>(R.id.imgShareQr)!!.drawable as BitmapDrawable).bitmap
        // Copies the bitmap row by row into ARGB ints, which is the input RGBLuminanceSource
        // takes.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // ZXing binarizes the image and decodes it; `decode` throws if it finds no QR code, which
        // fails the test.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        // The token is fetched separately through the repository, so the QR must carry the same
        // share_url the backend hands out.
        assertEquals(tokenOf(card).share_url, read.text)

        // "Preparing your card…" shows over the sheet, as while the link loads on a device, and goes
        activity.viewModel.showProgress.value = ProgressModel(View.VISIBLE, R.string.share_loading)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // The drag below only starts after progress has been set back to GONE.
        activity.viewModel.showProgress.value = ProgressModel(View.GONE)
        activity.dragSheetDown()
        // The drag counts as closing the screen only if the activity is finishing.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emailSendsTheCardWithItsNoteAndRefusesABadAddress() {
        val card = card("Ada")
        // Moves to page index 1 before the email form's fields are filled.
        val activity = share(card).apply { page(1) }
        // This reference is read again after the send, so the test expects the backend to add to
        // this same list.
        val sent = server.backend.account(uid)!!.cardsSentByEmail
        // Sets all three fields on every call, so the second send overwrites what the first one
        // typed.
        fun send(email: String) {
            activity.findViewById<EditText>(R.id.edtShareEmail)!!.setText(email)
            activity.findViewById<EditText>(R.id.edtShareName)!!.setText("Bob")
            activity.findViewById<EditText>(R.id.edtShareNote)!!.setText("Nice to meet you")
            activity.findViewById<View>(R.id.btnShareEmailSend)!!.performClick()
        }

        send("bob@")
        // "bob@" has nothing after the @, so the screen must refuse it with the
        // share_email_invalid toast.
        assertEquals(app.getString(R.string.share_email_invalid), ShadowToast.getTextOfLatestToast())
        send("bob@example.com")
        server.waitFor { sent.isNotEmpty() }
        // `single()` fails if "bob@" had also been sent, so this also proves the bad address sent
        // nothing.
        with(sent.single()) {
            assertEquals(listOf("bob@example.com", "Bob", "Nice to meet you", tokenOf(card).secret), listOf(email, name, note, secret))
        }
    }

    @Test
    fun exchangingWithSomeoneFoundNearbyMakesThemAContactAndHandsItBack() {
        // Grace signs up first, and her secret is read while she is still signed in, because
        // `tokenOf` asks as the signed-in user. Ada signs up last, so `uid` and the shared card
        // are Ada's.
        val grace = card("Grace")
        val graceToken = tokenOf(grace).secret
        val ada = card("Ada")
        // The runtime Bluetooth permissions are granted before the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val activity = share(ada)

        // the screen advertises its own token and scans for the others' under the same service UUID
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        val advertising = started.single { it.component?.className == BleAdvertisingService::class.java.name }
        // The advertising intent must carry Ada's own secret under this extra key.
        assertEquals(tokenOf(ada).secret, advertising.getStringExtra("hiHello.me.EXTRA_ADVERTISING_DATA"))
        val scanning = started.single { it.component?.className == BleScanningService::class.java.name }
        // Robolectric does not run started services on its own. The test builds the scanning
        // service from the same intent and delivers one start (flags 0, startId 1). The idle then
        // lets it register its scan callback.
        Robolectric.buildService(BleScanningService::class.java, scanning).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()

        // Grace's phone is seen twice, advertising her token as its name
        val uuid = UUID.fromString(ShareViewModel.SERVICE_UUID)
        val name = graceToken.toByteArray()
        // Two length-prefixed structures. The first is 17 bytes (a type byte plus a 16-byte UUID)
        // after its length byte. The second is the name's length + 1 for its type byte, then the
        // name. That gives 1 + 17 + 1 + 1 + name = 20 + name bytes, so a 10-byte token makes a
        // 30-byte record. Writing the low half first in little-endian order stores the UUID bytes
        // reversed.
        val record = ByteBuffer.allocate(20 + name.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(17).put(7).putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).put((name.size + 1).toByte()).put(9).put(name)
        // A result with signal strength -50 and timestamp 0.
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record.array()), -50, 0)
        // `single()` requires exactly one scan callback, the one the service just registered.
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        // The same device is reported twice, and the badge must still read "1", so repeat
        // sightings count once.
        repeat(2) { callback.onScanResult(1, result) }

        // found while the QR code shows: the nearby tab's badge counts them until it is opened
        val badge = activity.findViewById<TabLayout>(R.id.shareTabLayout)!!.getTabAt(2)!!.customView!!.findViewById<TextView>(R.id.imgBadgedTabCount)!!
        server.waitFor { badge.visibility == View.VISIBLE }
        assertEquals("1", badge.text.toString())
        activity.page(ShareViewModel.NEARBY_PAGE)
        // Opening the nearby page clears the badge.
        assertEquals(View.GONE, badge.visibility)
        val people = activity.findViewById<LinearLayout>(R.id.nearbyUsersContainer)!!
        // The chip shows the card's full name, "Grace" plus the "Doe" that `card` always sets.
        assertEquals("Grace Doe", people.getChildAt(0).findViewById<TextView>(R.id.txtHelloChip)!!.text.toString())
        people.getChildAt(0).performClick()

        server.waitFor { activity.isFinishing }
        val handedBack = shadowOf(activity).resultIntent
        // The result extra tells the caller to show the contact.
        assertEquals(ShareActivity.ShareResult.VIEW_CONTACT, handedBack.getSerializableExtra("extra:card_share_result"))
        // Looks in Ada's account (`uid`) for the contact whose id was handed back; `single` fails
        // if there is none or more than one.
        val contact = server.backend.account(uid)!!.contacts
            .single { it.id == handedBack.getStringExtra("extra:contact_id_result") }
        // The new contact links to Grace's card.
        assertTrue(grace.id in contact.contact_ids)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
