/*
 * Runs BLE scans that match a service UUID and report nearby devices through the app event bus.
 * Start and stop actions arrive by intent in handleIntent, which also reads the scan UUID and
 * exchange token from the extras. If the adapter has an LE advertiser, one scan is posted to the
 * main looper and runs until stopped. Otherwise a single-thread scheduler repeatedly runs
 * repeatScanRunnable, and each scan it starts is ended by a stop posted to the main-thread
 * handler. onCreate must run before any scan, since it sets the adapter, scanner, callback, mode
 * and handler that the other methods dereference.
 */
package play.me.hihello.app.bluetooth.service

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.ParcelUuid
import android.text.TextUtils
import play.me.hihello.app.R
import play.me.hihello.app.events.bluetooth.ScanResultEvent
import play.me.hihello.app.bluetooth.advertising.model.AdvertiseMode
import play.me.hihello.app.di.ServiceLocator
import play.me.hihello.app.bluetooth.DeviceProfile
import play.me.hihello.app.events.ErrorMessageEvent
import play.me.hihello.app.events.bluetooth.ScanStoppedEvent
import play.me.hihello.app.events.bluetooth.ScanTokenEvent
import play.me.hihello.app.log.AppLogger
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Service runs in background and handles scanning through Bluetooth.
 */
class BleScanningService : BaseBleService(), BluetoothAdapter.LeScanCallback {

    /**
     *
     *  FOR API 21+
     *
     */
    private inner class ScanResultCallback : ScanCallback() {

        /**
         * The advertised device name is used as the profile id. If the repository returns a
         * profile with an empty id, the name is saved with the exchange token and no event is
         * posted for this result. Otherwise a ScanResultEvent carries the device, the name and the
         * profile.
         */
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            AppLogger.info(TAG, "onScanResult:")
            if (result != null && result.device != null) {
                val scanRecord = result.scanRecord
                val id = scanRecord!!.deviceName
                AppLogger.info(TAG, "onScanResult Profile id:$id rssi:${result.rssi}")
                // A result with a null or empty advertised name is ignored.
                if (!TextUtils.isEmpty(id)) {
                    // The lookup is keyed by both the advertised name and the exchange token taken
                    // from the start intent.
                    val profile: DeviceProfile = ServiceLocator.appGraph.deviceRepository()
                        .findProfile(id!!, exchangeToken!!)
                    if (TextUtils.isEmpty(profile.id)) {
                        ServiceLocator.appGraph.deviceRepository()
                            .saveProfile(id, exchangeToken!!)
                    } else {
                        ServiceLocator.appGraph.eventBus().post(
                            ScanResultEvent(result.device, id, profile, true)
                        )
                    }
                }
            } else {
                AppLogger.info(TAG, "onScanResult: device is null.;")
            }
        }

        /**
         * The numeric error code is only logged. Listeners get a generic error event built from
         * string resources.
         */
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            AppLogger.info(TAG, "onScanFailed, errorCode: $errorCode")
            ServiceLocator.appGraph.eventBus().post(
                ErrorMessageEvent().apply {
                    title = getString(R.string.bluetooth_scan_fail)
                    message = getString(R.string.scan_failed_message)
                })
        }

        /**
         * Batched results are logged and otherwise dropped.
         */
        override fun onBatchScanResults(results: List<ScanResult>) {
            super.onBatchScanResults(results)
            AppLogger.info(TAG, "onBatchScanResults")
        }
    }

    /**
     *** FOR API 18+
     */
    override fun onLeScan(bluetoothDevice: BluetoothDevice,
                          rssi: Int,
                          bytes: ByteArray) {
    }

    //---------------------------------------------------------------------------------Properties
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * This is null when the adapter offers no LE scanner. startScan and stopScan then use the
     * legacy startLeScan and stopLeScan calls, with this service as the callback.
     */
    private var leScanner: BluetoothLeScanner? = null
    /**
     * In this class it is only assigned in onCreate, to LOW_LATENCY. It selects both the
     * ScanSettings mode and the repeat timings.
     */
    private var scanMode: AdvertiseMode? = null
    private var handler: Handler? = null
    /**
     * It is created only in startDiscovery, so it stays null on the advertiser path. That is why
     * onDestroy uses a safe call.
     */
    private var scheduler: ScheduledExecutorService? = null
    private var exchangeToken: String? = null
    /**
     * This value is random until a start intent supplies the filter extra. It is the only service
     * UUID the scan filter accepts.
     */
    private var scanUuid: UUID = UUID.randomUUID()
    /**
     * It is true when the adapter returns a non-null advertiser. It chooses between a single
     * posted scan and scheduled repeats.
     */
    private var advertiserSupported = false

    companion object {

        /**
         * The callback lives in the companion, so all instances share one. Each onCreate replaces
         * it, and stopScan passes whichever callback is current.
         */
        private var scanCallback: ScanResultCallback? = null
        private val TAG = BleScanningService::class.java.simpleName
    }

    private val stopScanRunnable = Runnable {
        stopScan()
    }

    /**
     * This runs on the scheduler thread. It posts the stop first and then starts the scan, so each
     * repeat lasts the posted delay. For example, with LOW_LATENCY and a 10 s period, each scan is
     * stopped after 7 s, which leaves 3 s idle.
     */
    private val repeatScanRunnable = Runnable {
        if (scanMode == AdvertiseMode.LOW_POWER) {
            if (advertiserSupported) {
                handler!!.postDelayed(stopScanRunnable, 2500L)
            } else {
                handler!!.postDelayed(stopScanRunnable, 5000L)
            }
        } else {
            handler!!.postDelayed(stopScanRunnable, 7000L)
        }
        AppLogger.info(TAG, "repeat running start scan")
        startScan()
    }

    // EVENT BUS
    override fun onEvent(event: Any) {
    }

    //----------------------------------------------------------------------------------------------
    override fun onBind(intent: Intent): IBinder? {
        // Binding is not supported; the service is driven only by started intents.
        return null
    }

    /**
     * This requires a device with a Bluetooth adapter, because the non-null assertions throw
     * otherwise.
     */
    override fun onCreate() {
        super.onCreate()
        AppLogger.info(TAG, "onCreate")
        // Scanner
        bluetoothAdapter =
            (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Advertiser support is read once here and not re-checked later.
        advertiserSupported = bluetoothAdapter!!.bluetoothLeAdvertiser != null
        leScanner = bluetoothAdapter!!.bluetoothLeScanner
        scanCallback = ScanResultCallback()
        scanMode = AdvertiseMode.LOW_LATENCY
        // Stops and repeats are posted to the main thread, the scheduler's runs among them.
        handler = Handler()
    }

    /**
     * Scanning stops first, and then pending handler work is cleared. shutdownNow cancels future
     * repeats and interrupts a repeat that is already running.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppLogger.info(TAG, "Service has been destroyed!")
        stopScan()
        // A stop still posted must not reach the scan of a later instance.
        handler?.removeCallbacksAndMessages(null)
        scheduler?.shutdownNow()
    }

    /**
     * A null intent does no work. A real command returns START_NOT_STICKY, so the system does not
     * recreate the service after a kill.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.debug(TAG, "onStartCommand")
        intent ?: run {
            AppLogger.debug(TAG, "Intent is null: onStartCommand()")
            return Service.START_STICKY_COMPATIBILITY
        }
        handleIntent(intent)
        return Service.START_NOT_STICKY
    }

    private fun handleIntent(intent: Intent?) {
        AppLogger.debug(TAG, "handleIntent")
        intent?.let {
            when (it.action) {
                "hihello.me.ACTION_START_SCANNING" -> {
                    // Scanning starts only on an enabled adapter; otherwise the service stops
                    // itself.
                    if (bluetoothAdapter?.isEnabled == true) {
                        // Without extras, the previous scanUuid and exchangeToken are kept.
                        it.extras?.run {
                            scanUuid = UUID.fromString(getString("hihello.me.EXTRA_SCAN_FILTER"))
                            exchangeToken = getString("hihello.me.EXTRA_EXCHANGE_TOKEN_FILTER")
                        }
                        if (advertiserSupported) {
                            startDiscoveryWithPeripheral()
                        } else {
                            startDiscovery()
                        }
                    } else {
                        AppLogger.debug(TAG, "Bluetooth adapter is not enabled. Something wrong")
                        stopSelf()
                    }
                }
                "hihello.me.ACTION_STOP_SCANNING" -> {
                    // stopSelf leads to onDestroy, which calls stopScan again. Actions other than
                    // start and stop are ignored.
                    AppLogger.debug(TAG, "Stop discovery")
                    stopScan()
                    stopSelf()
                }
            }
        }
    }

    /**
     * Start discovery on devices that support advertising
     */
    private fun startDiscoveryWithPeripheral() {
        AppLogger.info(TAG, "startDiscoveryWithPeripheral")
        // No stop is scheduled on this path, so the scan runs until a stop action or onDestroy.
        postScanStart()
    }

    /**
     * Use low latency for scan mode
     */
    private fun handleLowLatencyScanMode() {
        // For example, without an advertiser: the scan starts at t=0 and is stopped at t=30 s,
        // when the repeats are scheduled. The first repeat then scans from t=35 s to t=42 s, and
        // the next starts at t=45 s.
        AppLogger.info(TAG, "handleLowLatencyScanMode")
        startScan()
        //Stop scan
        val runnable = Runnable {
            stopScan()
            // Scheduling on a shut-down executor throws RejectedExecutionException, and this check
            // guards against that.
            if (!scheduler!!.isShutdown) {
                if (advertiserSupported) {
                    scheduler!!.scheduleAtFixedRate(repeatScanRunnable, 5, 60,
                        TimeUnit.SECONDS)
                } else {
                    scheduler!!.scheduleAtFixedRate(repeatScanRunnable, 5, 10,
                        TimeUnit.SECONDS)
                }
            }
        }
        if (advertiserSupported) {
            handler?.postDelayed(runnable, 5000)
        } else {
            handler?.postDelayed(runnable, 30000)
        }
    }

    /**
     * Start discovery in opposite way, only Scan
     */
    private fun startDiscovery() {
        AppLogger.info(TAG, "startDiscovery")
        // A new executor is created on every call to startDiscovery.
        scheduler = Executors.newSingleThreadScheduledExecutor()
        if (scanMode === AdvertiseMode.LOW_LATENCY) {
            handleLowLatencyScanMode()
        } else {
            // In other modes the repeats begin after 5 s and run every 15 s, with no initial long
            // scan.
            scheduler!!.scheduleAtFixedRate(repeatScanRunnable, 5, 15, TimeUnit.SECONDS)
        }
        AppLogger.info(TAG, "Starting discovery in mode: ${scanMode!!}")
    }

    /**
     * Posts the scan start to a handler of the current thread.
     */
    private fun postScanStart() {
        // Handler() binds to the calling thread's looper. Called from onStartCommand, that is the
        // main thread, so the scan starts on a later turn of the main loop.
        Handler().post(Runnable { startScan() })
    }

    /**
     * Starts scanning for the Service UUID in the advertising data.
     */
    private fun startScan() {
        // With the adapter disabled, this returns silently and no token event is posted.
        if (!bluetoothAdapter!!.isEnabled) {
            AppLogger.debug(TAG, "Unable to start scan, BT adapter is not enabled")
            return
        }
        if (leScanner != null) {
            val settings = ScanSettings.Builder()
            if (scanMode === AdvertiseMode.LOW_LATENCY) {
                settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            } else {
                settings.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            }
            val builder = ScanFilter.Builder()
            AppLogger.info(TAG, "Filter is set.$scanUuid")
            // Only advertisements that carry scanUuid as a service UUID reach the callback.
            builder.setServiceUuid(ParcelUuid(scanUuid))
            val filters: MutableList<ScanFilter> = ArrayList()
            filters.add(builder.build())
            leScanner!!.startScan(filters, settings.build(), scanCallback)
            // This is posted on every start, including each repeat. exchangeToken must already
            // come from the start intent, because the assertion throws on null.
            ServiceLocator.appGraph.eventBus().post(ScanTokenEvent(exchangeToken!!))
            AppLogger.info(TAG, "Started scan in API21 mode.")
        } else {
            val uuids = arrayOf(scanUuid)
            // Results on this path go to onLeScan, whose body is empty.
            bluetoothAdapter!!.startLeScan(uuids, this)
            AppLogger.info(TAG, "Started scan in pre-L mode.")
        }
    }

    /**
     * Stop BLE scanning
     */
    private fun stopScan() {
        // With the adapter disabled, ScanStoppedEvent is not posted.
        if (!bluetoothAdapter!!.isEnabled) {
            AppLogger.debug(TAG, "Unable to stop scan, BT adapter is not enabled")
            return
        }
        if (leScanner != null) {
            leScanner!!.stopScan(scanCallback)
            AppLogger.info(TAG, "Stopped scan in API21 mode.")
        } else {
            bluetoothAdapter!!.stopLeScan(this)
            AppLogger.info(TAG, "Stopped scan in pre-L mode.")
        }
        // The event is posted after either stop path.
        ServiceLocator.appGraph.eventBus().post(ScanStoppedEvent())
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun createNotificationChannel(channelName: String): String {
        // The class name serves as the channel id, and importance NONE keeps the channel silent.
        // The same name is returned as the id.
        val channel = NotificationChannel(javaClass.name, channelName,
            NotificationManager.IMPORTANCE_NONE)
        channel.lightColor = getColor(R.color.colorPrimary)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        return javaClass.name
    }
}
