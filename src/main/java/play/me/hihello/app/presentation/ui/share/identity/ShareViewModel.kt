package play.me.hihello.app.presentation.ui.share.identity

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Patterns
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import play.me.hihello.app.R
import play.me.hihello.app.bluetooth.service.BleAdvertisingService
import play.me.hihello.app.bluetooth.service.BleScanningService
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.api.identity.ShareCardByEmailRequest
import play.me.hihello.app.data.models.api.sharetoken.ShareTokenDataModel
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.data.repository.ExchangeRepository
import play.me.hihello.app.events.ErrorMessageEvent
import play.me.hihello.app.events.bluetooth.ScanResultEvent
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.models.NearbyUserModel
import play.me.hihello.app.presentation.ui.models.ProgressModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel

/**
 * One card's share screen. The card's share token gives the QR code's link and the secret that
 * emails carry and that is advertised nearby. While the screen is open (and Bluetooth may be
 * used) the card's token is advertised and others' are scanned for; the people found are shown,
 * and exchanging cards with one makes them a contact, which the screen hands back to open.
 */
class ShareViewModel(
    private val app: Application,
    private val cards: CardRepository,
    private val exchanges: ExchangeRepository,
    private val bus: EventBus
) : ViewModel() {

    /** The badge of the nearby tab: how many people were found since it was last seen. */
    class BadgeCount(val visibility: Int, val total: Int)

    val card = MutableLiveData<CardModel>()
    val shareLink = MutableLiveData<String>()
    val selectedContact = MutableLiveData<String>()
    val nearbyBadgeCount = MutableLiveData<BadgeCount>()
    val criticalError = MutableLiveData<Unit>()
    val showProgress = MutableLiveData<ProgressModel>()
    val nearbyUsers = MutableLiveData<List<NearbyUserModel>>(listOf())
    val nearbyMessage = MutableLiveData<String>()
    val emailMessage = MutableLiveData<Int>()

    private var token: ShareTokenDataModel? = null
    private var page = 0
    private var opened = false
    private var nearbyRunning = false
    private val found = mutableSetOf<String>()
    private val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT) else listOf(Manifest.permission.ACCESS_FINE_LOCATION)

    init {
        bus.register(this)
    }

    override fun onCleared() {
        bus.unregister(this)
    }

    fun getInitialSheetHeight() = app.resources.displayMetrics.heightPixels * 3 / 4

    @ColorRes
    fun getCardStatusBarColor(context: Context) = ColorMapper.colorRes(card.value?.color ?: 0)

    /** Opens the account's card [id] as the server has it; null without an id. */
    fun openIdentity(id: String?, activity: Activity): Any? = id?.let {
        viewModelScope.launch {
            val current = (cards.getCards() as? FirebaseSuccess)?.value?.find { it.id == id }
            if (current != null) open(current) else criticalError.value = Unit
        }
    }

    fun openCard(card: CardModel?, activity: Activity, from: String?) {
        if (card != null) open(card) else criticalError.value = Unit
    }

    private fun open(card: CardModel) {
        this.card.value = card
        progress(R.string.share_loading)
        viewModelScope.launch {
            val result = exchanges.getShareToken(card.id)
            progress(0)
            if (result is FirebaseSuccess) {
                token = result.value
                shareLink.value = result.value.share_url
                nearby(opened)
            } else criticalError.value = Unit
        }
    }

    /** The nearby tab shows the people found (its badge goes) and asks for the Bluetooth permissions. */
    fun onHasChangedPage(position: Int, activity: Activity) {
        page = position
        if (position != NEARBY_PAGE) return
        badge(0)
        missingPermissions().takeIf { it.isNotEmpty() }?.let { ActivityCompat.requestPermissions(activity, it.toTypedArray(), 0) }
    }

    fun onScreenOpened() {
        opened = true
        nearby(true)
    }

    fun onScreenClosed() {
        opened = false
        nearby(false)
    }

    /** Starts or stops both Bluetooth services, each with its own spelling of actions and extras. */
    private fun nearby(start: Boolean) {
        val secret = token?.secret ?: return
        if (start == nearbyRunning || start && missingPermissions().isNotEmpty()) return
        nearbyRunning = start
        app.startService(Intent(app, BleAdvertisingService::class.java)
            .setAction(if (start) "hiHello.me.ACTION_START_ADVERTISING" else "hiHello.me.ACTION_STOP_ADVERTISING")
            .putExtra("hiHello.me.EXTRA_SCAN_FILTER", SERVICE_UUID).putExtra("hiHello.me.EXTRA_ADVERTISING_DATA", secret))
        app.startService(Intent(app, BleScanningService::class.java)
            .setAction(if (start) "hihello.me.ACTION_START_SCANNING" else "hihello.me.ACTION_STOP_SCANNING")
            .putExtra("hihello.me.EXTRA_SCAN_FILTER", SERVICE_UUID).putExtra("hihello.me.EXTRA_EXCHANGE_TOKEN_FILTER", secret))
    }

    private fun missingPermissions() = permissions.filter { ContextCompat.checkSelfPermission(app, it) != PackageManager.PERMISSION_GRANTED }

    /** Someone nearby advertises their token: their card is fetched with it and they are shown. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScanResult(event: ScanResultEvent) {
        val secret = event.profile.id ?: return
        if (!found.add(secret)) return
        viewModelScope.launch {
            val contact = (exchanges.getSharedCard(null, secret) as? FirebaseSuccess)?.value
            if (contact == null) found.remove(secret) else {
                nearbyUsers.value = nearbyUsers.value.orEmpty() + NearbyUserModel(secret, contact.displayName, contact.avatar?.imageUri)
                if (page != NEARBY_PAGE) badge((nearbyBadgeCount.value?.total ?: 0) + 1)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onError(event: ErrorMessageEvent) = nearbyMessage.fire(listOfNotNull(event.title, event.message).joinToString(": "))

    /** Gives this card to [user] for theirs; they become a contact, which the screen then hands back. */
    fun exchange(user: NearbyUserModel) {
        val card = card.value ?: return
        progress(R.string.share_exchanging)
        viewModelScope.launch {
            val result = exchanges.exchange(null, user.tokenId, card.id)
            progress(0)
            if (result is FirebaseSuccess) selectedContact.value = result.value.id
            else nearbyMessage.fire(app.getString(R.string.share_exchange_failed))
        }
    }

    /** Sends this card to [email], greeting [name], with an optional [note]. */
    fun sendEmail(email: String, name: String, note: String) {
        val secret = token?.secret ?: return
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) return emailMessage.fire(R.string.share_email_invalid)
        progress(R.string.share_sending)
        viewModelScope.launch {
            val result = exchanges.shareCardByEmail(ShareCardByEmailRequest(card.value?.publicId, secret, note.ifBlank { null }, email, name))
            progress(0)
            emailMessage.fire(if (result is FirebaseSuccess) R.string.share_email_sent else R.string.share_email_failed)
        }
    }

    private fun badge(total: Int) {
        nearbyBadgeCount.value = BadgeCount(if (total > 0) View.VISIBLE else View.GONE, total)
    }

    private fun progress(@StringRes message: Int) {
        showProgress.value = ProgressModel(if (message != 0) View.VISIBLE else View.GONE, message)
    }

    companion object {
        const val NEARBY_PAGE = 2

        /** The service UUID under which the app advertises and scans. */
        const val SERVICE_UUID = "5c8a5f2e-3b1d-4e7a-9f61-0d2c4b8e7a13"
    }
}
