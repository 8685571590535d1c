/*
 * Runs the share screen for one identity: it picks the identity from intent extras, shows the QR,
 * nearby and email/SMS fragments in a single container by tag, and sends shares by email or SMS.
 * Fragments report user actions through onFragmentAction and dispatchEvent, which route on integer
 * codes to launchers, result returns or exchange calls. Nearby exchange asks for an exchange
 * token, sets it as the Bluetooth adapter name, listens on it, then starts the nearby manager once
 * the name reads back. The identity, exchangeToken, stopped, email and phone fields are shared
 * across these paths. The lifecycle order matters: onCreate registers the Bluetooth receiver,
 * onStart refreshes nearby, onStop stops it, and onDestroy drops the token listener and
 * unregisters the receiver.
 */
package play.me.hihello.app.activities

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.functions.HttpsCallableResult
import play.me.hihello.app.R
import play.me.hihello.app.data.ExchangeCallbacks
import play.me.hihello.app.data.ServiceLocator
import play.me.hihello.app.data.ShareChannels
import play.me.hihello.app.fragments.QrCodeShareFragment
import play.me.hihello.app.fragments.ShareEmailSmsFragment
import play.me.hihello.app.fragments.ShareNearbyFragment
import play.me.hihello.app.fragments.callbacks.ActivityActionHandler
import play.me.hihello.app.model.ErrorMessageEvent
import play.me.hihello.app.model.Identity
import play.me.hihello.app.model.events.BundleEvent
import play.me.hihello.app.model.events.EmailSentEvent
import play.me.hihello.app.model.events.NewIntentEvent
import play.me.hihello.app.presentation.ui.custom.OldHelloAppBarLayout
import play.me.hihello.app.util.AppLogger
import play.me.hihello.app.util.ColorUtils

/**
 * Fragments call this class through dispatchEvent and onFragmentAction. It also serves as the
 * result callback for shareByEmail and shareBySms, so both land in onResult or onEmailFailed.
 */
class ShareActivity : BaseActivity(), ActivityActionHandler, ExchangeCallbacks.ResultCallback {
    /**
     * Navigation outcomes returned to the caller.
     */
    enum class ContactViewAction {
        /**
         * Paired with the contact id from "contact_id_key" in setResultAndFinish; a missing id
         * becomes an empty string.
         */
        VIEW_CONTACT,
        /**
         * Paired with an empty id in setResultAndFinish, because no single contact applies.
         */
        VIEW_CONTACTS
    }

    /**
     * True from onStop until the next onStart. The token callback and the Bluetooth receiver read
     * it so nearby does not start while the screen is not visible. It begins false, before the
     * first onStart.
     */
    private var stopped: Boolean = false

    /**
     * Stays null until resolveIdentity or handleIntent finds a match. Nearby refresh, stopping and
     * sending by email or SMS all do nothing while it is null.
     */
    private var identity: Identity? = null

    /**
     * Set per request by requestExchangeByContact. onEmailSent later reads email to choose the
     * tracked channel, so it must not be reset before the result arrives.
     */
    private var email = ""
    private var phone = ""
    /**
     * Empty until the first token arrives. Once non-empty, it is the adapter name, the key of the
     * registered exchange listener, and the own token passed to acceptExchange.
     */
    private var exchangeToken = ""

    /**
     * Handles bluetooth state changes to start or refresh nearby exchange as needed.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The state comes from the default adapter, not from the broadcast extras. With no
            // adapter it is null and neither branch runs.
            val state = BluetoothAdapter.getDefaultAdapter()?.state
            // Only the settled ON and OFF states matter; startNearbyManager checks isEnabled
            // itself, so OFF reports the disabled state to the nearby fragment.
            // ON while stopped starts nothing: onStart starts nearby again.
            if (state == BluetoothAdapter.STATE_OFF || (state == BluetoothAdapter.STATE_ON && !stopped)) {
                startNearbyManager(exchangeToken)
            }
        }
    }

    /**
     * Receives the outcome of shareByEmail and shareBySms; the result is cast to
     * HttpsCallableResult before reporting.
     */
    override fun onResult(result: Any) {
        onEmailSent(result as HttpsCallableResult)
    }

    /**
     * Event types not listed are ignored. NewIntentEvent re-handles the activity's current intent,
     * not one carried by the event.
     */
    override fun dispatchEvent(event: Any) {
        when (event) {
            is EmailSentEvent -> onEmailSent(event.result)
            is BundleEvent -> launchQrCodeFragment(event.bundle)
            is NewIntentEvent -> handleIntent(intent)
            is ErrorMessageEvent -> showSnackbarMessage(event)
        }
    }


    /**
     * The receiver is registered here and unregistered in onDestroy, so it stays registered
     * through stop and start.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Clearing the translucent flag and drawing bar backgrounds are needed for the
        // setStatusBarColor call in applyIdentityTheme to take effect; keeping the screen on keeps
        // nearby sharing running.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        AppLogger.log("ShareAct", "onCreate")

        registerBluetoothReceiver()

    }

    /** Loads the identity by id from Intent and updates local state. */
    private fun resolveIdentity() {
        // Reads the repository list on every call, so a new intent sees the current identities.
        val identities: List<Identity> = ServiceLocator
            .getComponent()
            .identityRepository()
            .identities()

        // Overwrites any identity found earlier with the match for "extra:identity_id"; when
        // nothing matches, the identity found earlier (for example through "profile_id_key") stays.
        identity = identities.firstOrNull { it.id == intent?.extras?.get("extra:identity_id") } ?: identity
    }

    /**
     * resolveIdentity runs before handleIntent, so handleIntent's "profile_id_key" lookup runs
     * only when "extra:identity_id" matched nothing.
     */
    override fun setupContent() {
        super.setupContent()
        resolveIdentity()


        // create_identity_container in this layout hosts every fragment swapped in by
        // replaceFragment and also anchors the snackbar.
        setContentView(R.layout.create_identity_main)
        setSupportActionBar(findViewById<OldHelloAppBarLayout>(R.id.appBar).toolbar)
        supportActionBar?.run {
            a(false)
            b(false)
            c(false)
            d(true)
        }
        findViewById<OldHelloAppBarLayout>(R.id.appBar).setLeftImageRes(R.drawable.ic_close_white_24dp)
        // The left close icon ends the activity without setting a result.
        findViewById<OldHelloAppBarLayout>(R.id.appBar).setLeftIconListener {
            finish()
        }

        handleIntent(intent)
    }

    /**
     * The error is sent to the tracker before the snackbar is shown, so it is recorded even if the
     * view lookup fails.
     */
    private fun showSnackbarMessage(errorMessageEvent: ErrorMessageEvent) {
        ServiceLocator.getComponent()
            .tracker()
            .trackError(
                errorMessageEvent.type,
                errorMessageEvent.message
            )
        // The OK action only dismisses, because Snackbar closes itself when its action is clicked
        // and NoOpClickListener does nothing.
        val snackbar = Snackbar.make(
            findViewById<ConstraintLayout>(R.id.create_identity_container),
            errorMessageEvent.message,
            Snackbar.LENGTH_LONG
        )
            .setAction(
                getString(R.string.ok),
                NoOpClickListener
            )
        snackbar.setActionTextColor(Color.WHITE)
        val snackbarView = snackbar.view
        // The Material snackbar's message view is looked up by id and turned red, while the action
        // text is set to white above.
        val textView = snackbarView
            .findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextColor(Color.RED)
        snackbar.show()

    }

    /**
     * Because createIntent uses REORDER_TO_FRONT, an existing instance can receive later share
     * requests here instead of being created again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        AppLogger.log(javaClass.name, "onNewIntent:")

        if (intent != null) {
            // The new intent may name another identity: it replaces the old one before resolving.
            setIntent(intent)
            identity = null
            resolveIdentity()
            handleIntent(intent)
        }

    }

    /**
     * Works in two phases. First, if no identity is set yet, it falls back to "profile_id_key" and
     * tracks where the share started. Then it either refreshes the fragments already shown or
     * launches the QR fragment. For example, share_path "shortcut" is tracked as "shortcut", any
     * other non-empty value such as "home" as "widget", and an empty or missing one is not
     * tracked.
     */
    private fun handleIntent(intent: Intent) {
        val extras = intent.extras
        if (identity == null && extras != null && !extras
                .getString("profile_id_key").isNullOrEmpty()
        ) {
            val identities: List<Identity> = ServiceLocator
                .getComponent()
                .identityRepository()
                .identities() as ArrayList<Identity>
            val identityKey = extras.getString("profile_id_key")
            var shortcutAction = extras.getString("share_path") ?: ""
            AppLogger.log(
                javaClass.name,
                "found the identity key:" + identityKey + " current identities:" + identities.size
            )
            // Every entry is compared, so when two identities share an id, the last one wins.
            identities.forEach {
                if (it.id == identityKey) {
                    identity = it
                }
            }


            if (shortcutAction.isNotEmpty()) {
                if (shortcutAction == "shortcut") {
                    ServiceLocator
                        .getComponent()
                        .tracker()
                        .trackShareSource("shortcut")
                } else {
                    ServiceLocator
                        .getComponent()
                        .tracker()
                        .trackShareSource("widget")
                }

            }

        }
        // A local copy lets the null check smart-cast for the calls below.
        val identity = this.identity
        if (identity != null) {
            applyIdentityTheme(identity)

            // An existing QR fragment is updated in place rather than replaced, so the current
            // screen stays and the other fragments get the new identity too.
            if (hasFragment("qr_code_display_fragment")) {
                AppLogger.log(javaClass.name, "clean up fragment before launch share fragment")
                (findFragment("qr_code_display_fragment") as QrCodeShareFragment).updateIdentity(
                    identity
                )
                // The is check covers both an absent fragment and one of another type under that
                // tag.
                if (findFragment("show_nearby_share_identity_fragment") is ShareNearbyFragment) {
                    (findFragment("show_nearby_share_identity_fragment")
                            as ShareNearbyFragment).updateIdentity(
                        identity
                    )
                }
                val fragmentShare = findFragment("share_identity_with_email_or_sms_fragment")
                if (fragmentShare is ShareEmailSmsFragment) {
                    fragmentShare.updateIdentity(identity)
                }
            } else {
                // The intent's extras are passed on, and launchQrCodeFragment adds "share_type" to
                // them.
                launchQrCodeFragment(intent.extras)
            }
        }
    }


    /**
     * stopped is cleared before the refresh so the asynchronous token callback sees the activity
     * as running.
     */
    public override fun onStart() {
        super.onStart()
        AppLogger.log(javaClass.name, "onStart()")

        stopped = false
        if (identity != null) {
            startNearbyRefresh()
        }
    }

    /**
     * Only the nearby manager is stopped here. The listener on exchangeToken stays registered
     * until clearExchangeToken runs on the next token or in onDestroy.
     */
    override fun onStop() {
        super.onStop()

        AppLogger.log(javaClass.name, "onStop()")
        stopped = true

        if (identity != null) {
            ServiceLocator.getComponent()
                .nearbyManager().stop()

        }
    }

    /**
     * Updates the nearby fragment, then asks for a new exchange token. A non-empty token that
     * arrives while the activity is running becomes the adapter name and the listened key, and
     * nearby starts once the name reads back. An empty token, a failure, or a token arriving after
     * onStop changes nothing.
     */
    private fun startNearbyRefresh() {
        val identity = identity ?: return
        val fragmentShare = findFragment("show_nearby_share_identity_fragment")

        if (fragmentShare is ShareNearbyFragment) {
            fragmentShare.updateIdentity(identity)
        }
        AppLogger.log(javaClass.name, "startRefreshNearBy()")
        ServiceLocator.getComponent()
            .exchangeRepository()
            .requestExchangeToken(identity.id, object : ExchangeCallbacks.ResultCallback {
                override fun onResult(result: Any) {
                    val newToken = result as String
                    AppLogger.log(
                        javaClass.name,
                        "startRefreshNearBy - getExchangeToken:$newToken"
                    )
                    if (newToken.isNotEmpty()) {
                        if (!stopped) {
                            AppLogger.log(javaClass.name, "starting NEARBY...")
                            AppLogger.debug(
                                javaClass.name,
                                "Bluetooth adapter set name:$newToken"
                            )

                            val bluetoothManager =
                                this@ShareActivity.getSystemService(Context.BLUETOOTH_SERVICE)
                                        as android.bluetooth.BluetoothManager
                            val bluetoothAdapter = bluetoothManager.adapter
                            bluetoothAdapter.name = newToken
                            // The old listener must be removed before the field is overwritten.
                            // The other order would drop the new token's listener and leave the
                            // old one registered.
                            clearExchangeToken()
                            exchangeToken = newToken
                            ServiceLocator.getComponent()
                                .exchangeRepository()
                                .listenForExchange(exchangeToken)
                            val handler = Handler()
                            // The first check runs at once, with a 5 ms delay and totalWaited 5 as
                            // the starting point for doubling.
                            checkAdapterNameAndRetry(
                                handler,
                                bluetoothManager,
                                5L,
                                5L
                            )
                        }
                    }

                }

                // A failed token request is only logged; nearby is not started and the previous
                // token stays.
                override fun onEmailFailed(exception: Exception) {
                    AppLogger.log(
                        javaClass.name,
                        "getExchangeToken. exception result:" + exception.localizedMessage
                    )
                }
            })

    }

    /**
     * Polls until the adapter reports exchangeToken as its name, doubling the delay each time.
     * totalWaited runs 5, 15, 35, 75, 155, 315, 635, 1275, 2555, 5115, and nothing is posted after
     * the check at 5115. That makes at most ten checks, the last about 2555 ms after the first; if
     * the name never matches, nearby is not started.
     */
    private fun checkAdapterNameAndRetry(
        handler: Handler,
        bluetoothManager: android.bluetooth.BluetoothManager,
        delay: Long,
        totalWaited: Long
    ) {
        val bluetoothAdapter = bluetoothManager.adapter
        // Compares with the field, not the token that started this poll, so a newer refresh
        // changes what an older poll waits for.
        if (bluetoothAdapter.name == exchangeToken) {
            startNearbyManager(exchangeToken)
        } else {
            // Stop retrying after 5 seconds
            if (totalWaited < 5000) {
                handler.postDelayed({
                    checkAdapterNameAndRetry(
                        handler,
                        bluetoothManager,
                        delay * 2,
                        totalWaited + delay * 2
                    )
                }, delay)
            }
        }
    }

    /**
     * Needs fine location permission; without it nothing happens, and the permission is only asked
     * for through action 41. With no default adapter nothing happens either. An enabled adapter
     * starts the manager, and a disabled one tells the nearby fragment.
     */
    private fun startNearbyManager(currentExchangeId: String) {
        AppLogger.log(javaClass.name, "startNearByManager")
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            BluetoothAdapter.getDefaultAdapter()?.let {
                if (it.isEnabled) {
                    AppLogger.log(javaClass.name, "bluetooth enable")
                    ServiceLocator.getComponent()
                        .nearbyManager()
                        .start(currentExchangeId)
                    // A non-null fragment under this tag is cast to ShareNearbyFragment, so the
                    // tag must hold only that type.
                    if (findFragment("show_nearby_share_identity_fragment") != null) {
                        (findFragment("show_nearby_share_identity_fragment")
                                as ShareNearbyFragment).onNearbyStarted()
                    }
                } else {
                    AppLogger.log(javaClass.name, "bluetooth disable")
                    if (findFragment("show_nearby_share_identity_fragment") != null) {
                        (findFragment("show_nearby_share_identity_fragment")
                                as ShareNearbyFragment).onBluetoothDisabled()
                    }
                }
            }

        }
    }

    /**
     * Only removes the listener; the field keeps its value, and the caller overwrites it when
     * needed.
     */
    private fun clearExchangeToken() {
        AppLogger.log(javaClass.name, "clearOldTokenListener")

        if (exchangeToken.isNotEmpty()) {

            ServiceLocator.getComponent()
                .exchangeRepository()
                .removeExchangeListener(exchangeToken)
        }
    }

    /**
     * Shows a rationale first, and the system request with code 3 starts only after OK. The answer
     * arrives in onRequestPermissionsResult.
     */
    private fun requestLocationPermission() {
        AppLogger.log(javaClass.name, "requestAccessLocationForBlueTooth:")

        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val listener =


            DialogInterface.OnClickListener { _, _ ->
                ActivityCompat.requestPermissions(
                    this,
                    permissions,
                    3
                )
            }
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setTitle(getString(R.string.location_access))
            .setMessage(R.string.permission_location_rationale)
            .setPositiveButton(R.string.ok, listener)
            .show()

    }

    /**
     * For code 3, a denial or an empty result (an interrupted request) is tracked and shows a
     * dialog whose OK finishes the activity. A grant is tracked and restarts the nearby refresh.
     * Other codes go to the superclass.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        AppLogger.log(
            javaClass.name,
            "onRequestPermissionsResult:" + requestCode + " grantResults:" +
                    grantResults.size + " :" + grantResults.firstOrNull()
        )

        when (requestCode) {
            3 -> if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                if (requestCode == 3) {
                    ServiceLocator.getComponent()
                        .tracker()
                        .trackEvent("location_permission_denied")
                    val listener =


                        DialogInterface.OnClickListener { _, _ ->
                            finish()
                        }
                    AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle(getString(R.string.required_permission))
                        .setMessage(R.string.no_location_permission)
                        .setPositiveButton(R.string.ok, listener)
                        .show()

                }
            } else {
                if (requestCode == 3) {
                    ServiceLocator.getComponent()
                        .tracker()
                        .trackEvent("location_permission_grant")
                    startNearbyRefresh()
                }
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Writes "share_type" = "share_sms" into the caller's bundle itself, so the caller sees that
     * change. A null bundle leaves the fragment without arguments, and identity may still be null
     * when bound.
     */
    private fun launchQrCodeFragment(bundle: Bundle?) {
        val qrCodeShareFragment = QrCodeShareFragment()
        if (bundle != null) {
            bundle.putString("share_type", "share_sms")
        }
        bundle?.let {
            qrCodeShareFragment.arguments = it
        }
        qrCodeShareFragment.bindIdentity(identity)

        replaceFragment(
            qrCodeShareFragment,
            "qr_code_display_fragment"
        )

    }

    /**
     * Passes the bundle unchanged, and the tag matches the one that startNearbyManager and
     * startNearbyRefresh look up.
     */
    private fun launchNearbyFragment(bundle: Bundle?) {
        AppLogger.log("ShareIdentity", "launchShareNearByFragment")
        val shareNearbyFragment = ShareNearbyFragment()
        bundle?.let {
            shareNearbyFragment.arguments = it
        }
        shareNearbyFragment.bindIdentity(identity)

        replaceFragment(shareNearbyFragment, "show_nearby_share_identity_fragment")
    }

    /**
     * Reuses an existing email/SMS fragment by updating its arguments and identity; otherwise it
     * creates one. Either way the bundle carries "share_type" = "share_email", so action 24
     * switches a shown SMS form to email.
     */
    private fun launchEmailFragment(bundle: Bundle?) {

        if (bundle != null) {
            bundle.putString("share_type", "share_email")
        }

        if (findFragment("share_identity_with_email_or_sms_fragment") != null) {
            (findFragment("share_identity_with_email_or_sms_fragment")
                    as ShareEmailSmsFragment)
                .updateArguments(bundle!!)
            (findFragment("share_identity_with_email_or_sms_fragment")
                    as ShareEmailSmsFragment)
                .bindIdentity(identity)

        } else {
            val shareEmailSmsFragment = ShareEmailSmsFragment()
            if (bundle != null) {
                bundle.putString("share_type", "share_email")
            }
            bundle?.let {
                shareEmailSmsFragment.arguments = it
            }

            shareEmailSmsFragment.bindIdentity(identity)


            replaceFragment(
                shareEmailSmsFragment,
                "share_identity_with_email_or_sms_fragment"
            )
        }
    }

    /**
     * Same reuse rule as launchEmailFragment, with "share_type" = "share_sms" set before the
     * branch so both paths get it.
     */
    private fun launchSmsFragment(bundle: Bundle?) {
        if (bundle != null) {
            bundle.putString("share_type", "share_sms")
        }
        if (findFragment("share_identity_with_email_or_sms_fragment") != null) {

            (findFragment("share_identity_with_email_or_sms_fragment")
                    as ShareEmailSmsFragment).updateArguments(bundle!!)
            (findFragment("share_identity_with_email_or_sms_fragment")
                    as ShareEmailSmsFragment)
                .bindIdentity(identity)

        } else {
            val shareEmailSmsFragment = ShareEmailSmsFragment()

            bundle?.let {
                shareEmailSmsFragment.arguments = it
            }

            shareEmailSmsFragment.bindIdentity(identity)
            replaceFragment(
                shareEmailSmsFragment,
                "share_identity_with_email_or_sms_fragment"
            )
        }

    }


    /** Applies the identity colors and title to the app bar. */
    private fun applyIdentityTheme(identity: Identity) {

        // Skipped entirely when the layout has no app bar.
        if (this.findViewById<OldHelloAppBarLayout?>(R.id.appBar) != null) {
            if (this.identity != null) {
                // The colour comes from the parameter, but it is applied only when the field is
                // non-null. The value goes through ColorUtils.toHexColor and then
                // Color.parseColor.
                window.setStatusBarColor(Color.parseColor(ColorUtils.toHexColor(identity.color.toInt())))
                this.findViewById<OldHelloAppBarLayout>(R.id.appBar)
                    .setBackgroundColor(Color.parseColor(ColorUtils.toHexColor(identity.color.toInt())))

            }
            supportActionBar!!.b()
            this.findViewById<OldHelloAppBarLayout>(R.id.appBar)
                .setCenterTextStyle(R.style.ToolbarCenterTextViewShareIdentityStyle)
            // The identity's display name becomes the centred app bar title.
            this.findViewById<OldHelloAppBarLayout>(R.id.appBar)
                .setCenterText(identity.displayName)

        }
    }

    /**
     * "fragment_holder" picks the router: 14 primary, 15 secondary, 17 finish check, 24 the
     * general action handler. A missing key reads as 0 and does nothing. For example, holder 15
     * with action 11 sends a share by email or SMS.
     */
    override fun onFragmentAction(bundle: Bundle?) {
        if (bundle != null) {
            val fragmentHolder = bundle.getInt("fragment_holder")

            when (fragmentHolder) {
                14 -> {
                    routePrimaryAction(bundle)
                }

                15 -> {
                    routeSecondaryAction(bundle)
                }

                17 -> {
                    finishIfDone(bundle)
                }

                24 -> {
                    handleActionCode(bundle)
                }


            }
        }
    }

    /** Handles actions emitted by fragments. */
    private fun handleActionCode(bundle: Bundle) {

        // A missing "action_code" reads as 0 and matches no branch. Codes 24 and 23 here, like 22,
        // 26 and 40 elsewhere, reach the same launchers as routeSecondaryAction.
        when (bundle.getInt("action_code")) {
            39 -> {

                // Only when the fragment supplies the other side's token; it is paired with this
                // device's exchangeToken.
                if (bundle.getString("exchange_token_key") != null) {
                    ServiceLocator.getComponent()
                        .exchangeRepository()
                        .acceptExchange(
                            bundle.getString("exchange_token_key")!!,
                            exchangeToken
                        )
                }
            }

            24 -> {
                launchEmailFragment(bundle)

            }

            23 -> {
                launchSmsFragment(bundle)

            }

            43 -> {

                setResultAndFinish(ContactViewAction.VIEW_CONTACTS, "")
            }

            45 -> {
                val contactId = bundle.getString("contact_id_key")
                setResultAndFinish(ContactViewAction.VIEW_CONTACT, contactId ?: "")
            }

            42 -> {
                // Turning the adapter on leads to a STATE_ON broadcast, and bluetoothStateReceiver
                // then starts nearby with the current token if the activity is not stopped.
                enableBluetooth()
            }

            22 -> launchQrCodeFragment(bundle)

            26 -> onBackPressed()

            41 -> requestLocationPermission()
        }
    }

    /**
     * Calls enable only when the adapter is off; with no adapter nothing happens.
     */
    private fun enableBluetooth() {
        BluetoothAdapter
            .getDefaultAdapter()?.let {
                if (!it.isEnabled) {
                    it.enable()
                }

            }
    }

    /**
     * Listens for bluetooth on/off to keep nearby exchange updated.
     */
    private fun registerBluetoothReceiver() {
        // Only adapter state changes are received; name changes are found by polling instead.
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(bluetoothStateReceiver, intentFilter)
    }

    /**
     * Holder 17 finishes only on action 26; other codes are ignored.
     */
    private fun finishIfDone(bundle: Bundle) {
        if (bundle.getInt("action_code") == 26) {
            finish()
        }
    }

    /**
     * Primary codes 20 and 21 stand for email and SMS, while the secondary router uses 24 and 23
     * for the same launchers.
     */
    private fun routePrimaryAction(bundle: Bundle?) {
        when (bundle?.getInt("action_code")) {
            20 -> launchEmailShare(bundle)
            21 -> launchSmsShare(bundle)
            40 -> launchNearbyFragment(bundle)
            26 -> onBackPressed()
        }
    }

    /**
     * Besides the launchers, code 11 sends the identity to an email address or phone number taken
     * from the bundle.
     */
    private fun routeSecondaryAction(bundle: Bundle?) {
        when (bundle?.getInt("action_code")) {
            24 ->
                launchEmailFragment(bundle)

            23 -> launchSmsFragment(bundle)
            40 -> launchNearbyFragment(bundle)
            22 -> launchQrCodeFragment(bundle)
            26 -> onBackPressed()
            11 -> requestExchangeByContact(bundle)
        }
    }

    private fun requestExchangeByContact(bundle: Bundle?) {

        if (bundle != null) {

            // Each request carries its own email or phone; none carries over from an earlier one.
            email = ""
            phone = ""
            if (bundle.containsKey("email_key")) {
                if (bundle.getString("email_key") != null &&
                    bundle.getString("email_key")!!.isNotEmpty()
                ) {
                    email = bundle.getString("email_key")!!
                }
            }
            if (bundle.containsKey("phone_key")) {
                if (bundle.getString("phone_key") != null &&
                    bundle.getString("phone_key")!!.isNotEmpty()
                ) {

                    phone = bundle.getString("phone_key")!!

                }
            }
            // Re-resolves from "extra:identity_id"; an identity found through "profile_id_key" stays
            // when that extra is missing.
            resolveIdentity()
            identity?.let { identity ->

                if (email.isNotEmpty()) {
                    // showLoading is paired with hideLoading in onEmailSent or onEmailFailed,
                    // which run when the repository calls back.
                    showLoading()

                    ServiceLocator.getComponent()
                        .exchangeRepository().shareByEmail(
                            identity.id,
                            email,
                            this
                        )
                } else if (phone.isNotEmpty()) {
                    showLoading()

                    val exchangeTokenRepository = ServiceLocator.getComponent()
                        .exchangeRepository()

                    exchangeTokenRepository.shareBySms(
                        identity.id,
                        phone,
                        this
                    )
                }
            }


        }


    }

    /** Prepares the email share flow with bundle data. */
    private fun launchEmailShare(bundle: Bundle?) {
        launchEmailFragment(bundle)
    }

    /** Prepares the sms share flow with bundle data. */
    private fun launchSmsShare(bundle: Bundle?) {
        launchSmsFragment(bundle)
    }


    /**
     * The tracked channel is chosen from the email field: empty means "sms", anything else
     * "email", since name.toLowerCase() gives those strings. Nothing happens when identity is
     * null.
     */
    fun onEmailSent(sent: HttpsCallableResult) {
        identity?.let {

            Toast.makeText(
                this,
                getString(R.string.identity_sent),
                Toast.LENGTH_LONG
            ).show()
            hideLoading()
            if (email.isEmpty()) {
                ServiceLocator.getComponent().tracker().trackIdentityShared(
                    it.id,
                    ShareChannels.ShareChannel.SMS.name.toLowerCase()
                )
            } else {
                ServiceLocator.getComponent().tracker().trackIdentityShared(
                    it.id,
                    ShareChannels.ShareChannel.EMAIL.name.toLowerCase()
                )
            }
        }
    }

    /**
     * Serves both email and SMS failures, because the same callback is passed to both share calls;
     * the exception message is appended to the toast.
     */
    override fun onEmailFailed(exception: Exception) {
        Toast.makeText(
            this,
            getString(R.string.fail_sent_email) + exception.localizedMessage, Toast.LENGTH_LONG
        ).show()
        hideLoading()
    }

    /**
     * Removes the listener for the last token and unregisters the receiver added in onCreate, so
     * neither outlives the activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        clearExchangeToken()
        unregisterReceiver(bluetoothStateReceiver)
    }

    /** Puts the fragment into the main container under the given tag. */
    private fun replaceFragment(fragment: Fragment, tag: String) {
        // commit throws IllegalStateException once the activity state is saved. That case is only
        // logged, and the fragment is not shown.
        try {
            supportFragmentManager.beginTransaction()
                .replace(R.id.create_identity_container, fragment, tag)
                .commit()
        } catch (exception: IllegalStateException) {
            AppLogger.log(
                javaClass.simpleName,
                exception.localizedMessage
            )
        }
    }

    /** Returns the contact action and contact id to the caller. */
    private fun setResultAndFinish(actionCode: ContactViewAction, id: String) {

        val returnIntent = Intent()
        // The enum is stored as a Serializable extra, and the caller reads both result keys from
        // the returned intent.
        returnIntent.putExtra("extra:card_share_result", actionCode)
        returnIntent.putExtra("extra:contact_id_result", id)
        this.setResult(RESULT_OK, returnIntent)
        finish()

    }

    companion object {
        /**
         * Creates an Intent with the share flags and the given extras.
         */
        fun createIntent(context: Context, bundle: Bundle): Intent {
            // NEW_TASK allows starting from a non-activity context, and REORDER_TO_FRONT brings an
            // existing instance forward so its onNewIntent handles the new extras.
            return Intent(context, ShareActivity::class.java).apply {
                flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                putExtras(bundle)
            }
        }
    }
}
