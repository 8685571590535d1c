/*
 * Runs BLE advertising of one service UUID plus the device name, driven by start and stop intents.
 * onCreate sets up the adapter, its LE advertiser and a low-latency mode. onStartCommand checks
 * for peripheral support, then handleIntent either stores the UUID and renames the adapter before
 * a delayed startAdvertising, or stops advertising and the service. startAdvertising fills the
 * settings and payload fields and registers the shared callback, which stopAdvertising later
 * passes back to the advertiser. Outcomes are published as bus events.
 */
package play.me.hihello.app.bluetooth.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.ParcelUuid
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import play.me.hihello.app.R
import play.me.hihello.app.bluetooth.advertising.model.AdvertiseMode
import play.me.hihello.app.di.ServiceLocator
import play.me.hihello.app.events.ErrorMessageEvent
import play.me.hihello.app.events.bluetooth.AdvertisingDataEvent
import play.me.hihello.app.events.bluetooth.AdvertisingStoppedEvent
import play.me.hihello.app.log.AppLogger

/**
 * Handles event based advertising over BLE in the form supported by the bluetoothAdapter.
 */
class BleAdvertisingService : BaseBleService() {

    /**
     * Parsed from the start intent's scan-filter extra; wrapped in a ParcelUuid by
     * buildAdvertiseData, so it must be set before advertising starts.
     */
    private var serviceUuid: UUID? = null
    private var advertisingData: String? = null

    private var advertiser: BluetoothLeAdvertiser? = null
    private var settings: AdvertiseSettings? = null
    private var advertiseData: AdvertiseData? = null
    /**
     * Kept apart from advertiseData: the main packet carries only the UUID, and the name and TX
     * power go in the scan response.
     */
    private var scanResponseData: AdvertiseData? = null
    private var executor: ScheduledExecutorService? = null

    private var mode: AdvertiseMode? = null

    private var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * One instance for the service's lifetime, because the advertiser matches stopAdvertising to
     * the advertisement by this same callback object.
     */
    private val advertiseCallback = AdvertisingCallback()

    /**
     * The class name serves as both channel id and return value, so the caller's notification ends
     * up in this channel.
     */
    override fun createNotificationChannel(channelName: String): String {
        val channel = NotificationChannel(javaClass.name, channelName, NotificationManager.IMPORTANCE_NONE)
        channel.lightColor = getColor(R.color.colorPrimary)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        return javaClass.name
    }

    override fun onCreate() {
        super.onCreate()

        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        executor = Executors.newSingleThreadScheduledExecutor()
        mode = AdvertiseMode.LOW_LATENCY
        // The adapter is assumed present here; the advertiser itself may be null, and
        // startAdvertising and stopAdvertising then do nothing.
        advertiser = bluetoothAdapter!!.bluetoothLeAdvertiser
    }

    override fun onEvent(event: Any) {
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null) {
            AppLogger.d(TAG, "Intent is null: onStartCommand()")
            // Asks the system to restart the service and resend the last delivered intent.
            return Service.START_REDELIVER_INTENT
        }

        // Without multiple-advertisement support the service stops itself and does no advertising
        // at all.
        if (!bluetoothAdapter!!.isMultipleAdvertisementSupported) {
            AppLogger.d(TAG, "Ble peripheral mode is not supported!!")
            stopSelf()
            return Service.START_NOT_STICKY
        }

        handleIntent(intent)
        return Service.START_NOT_STICKY
    }

    private fun handleIntent(intent: Intent?) {

        if (intent == null) {
            return
        }

        val action = intent.action

        if ("hiHello.me.ACTION_START_ADVERTISING" == action) {

            if (bluetoothAdapter == null) {
                AppLogger.d(TAG, "Bluetooth adapter is not enabled.")
                stopSelf()
            } else {
                intent.extras?.let {
                    // The scan-filter string must be in standard UUID form, or UUID.fromString
                    // below throws.
                    val scanFilter = it.getString("hiHello.me.EXTRA_SCAN_FILTER")
                    advertisingData = it.getString("hiHello.me.EXTRA_ADVERTISING_DATA")
                    AppLogger.d(TAG, "Bluetooth adapter set name:" + advertisingData!!)

                    // The advertising data becomes the adapter name, which the scan response sends
                    // because it is built with setIncludeDeviceName(true).
                    bluetoothAdapter!!.name = advertisingData
                    serviceUuid = UUID.fromString(scanFilter)
                }

                // Handler() binds to the looper of the current thread, so startAdvertising runs on
                // that thread 500 ms after the rename.
                Handler().postDelayed({ startAdvertising() }, 500)
            }
        } else if ("hiHello.me.ACTION_STOP_ADVERTISING" == action) {
            // stopSelf runs even when stopAdvertising returns early because the adapter is off.
            stopAdvertising()
            stopSelf()
        }
    }

    private fun startAdvertising() {

        advertiser?.let {
            buildAdvertiseSettings()
            buildAdvertiseData()

            it.startAdvertising(settings, advertiseData, scanResponseData, advertiseCallback)
            AppLogger.i(TAG, "Started advertising data.:" + advertiseData!!.toString())
            // Throws if the start intent carried no extras, since advertisingData stays null in
            // that case.
            ServiceLocator.instance.busOps().send(AdvertisingDataEvent(advertisingData!!))
        }
    }

    private fun stopAdvertising() {

        // When Bluetooth is off the advertiser is not called and no AdvertisingStoppedEvent is
        // sent.
        if (!bluetoothAdapter!!.isEnabled) {
            AppLogger.d(TAG, "Unable to stop advertising, BT adapter is not enabled")
            return
        }

        advertiser?.let {
            it.stopAdvertising(advertiseCallback)
            AppLogger.i(TAG, "Stopped advertising data.")
            ServiceLocator.instance.busOps().send(AdvertisingStoppedEvent())
        }
    }

    private fun buildAdvertiseSettings() {

        val settingsBuilder = AdvertiseSettings.Builder()
        // LOW_LATENCY maps to fast advertising at high TX power, and any other mode maps to
        // low-power advertising at medium TX power.
        if (mode == AdvertiseMode.LOW_LATENCY) {
            settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
        } else {
            settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
            settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
        }
        // Connectable, so scanners can open a GATT connection to this device.
        settingsBuilder.setConnectable(true)
        settings = settingsBuilder.build()
    }

    private fun buildAdvertiseData() {
        advertiseData = AdvertiseData.Builder().addServiceUuid(ParcelUuid(serviceUuid))
                .build()

        scanResponseData = AdvertiseData.Builder().setIncludeDeviceName(true).setIncludeTxPowerLevel(true).build()
    }

    private inner class AdvertisingCallback : AdvertiseCallback() {

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            AppLogger.i(TAG, "Advertising started successfully.:$settingsInEffect")
        }

        /**
         * Failure is logged and sent on the bus as an ErrorMessageEvent with localized title and
         * message. Fields are not reset, so a later stop still calls stopAdvertising.
         */
        override fun onStartFailure(errorCode: Int) {
            AppLogger.i(TAG, "Advertising failed, error code: $errorCode")

            val error = ErrorMessageEvent()
            error.title = getString(R.string.bluetooth_advertise_failed)
            error.message = getString(R.string.advertise_failed_message)

            ServiceLocator.instance.busOps().send(error)
        }
    }

    companion object {

        private val TAG = BleAdvertisingService::class.java.simpleName
    }
}
