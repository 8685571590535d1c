package play.me.hihello.app.events.bluetooth

import android.bluetooth.BluetoothDevice
import play.me.hihello.app.bluetooth.DeviceProfile

/* What the Bluetooth services post on the event bus. */

/** [device] advertises [id] and is known as [profile]. */
class ScanResultEvent(val device: BluetoothDevice, val id: String, val profile: DeviceProfile, val isNew: Boolean)

/** A scan for the exchange token [token] started. */
class ScanTokenEvent(val token: String)

class ScanStoppedEvent

/** Advertising of [data] was asked for. */
class AdvertisingDataEvent(val data: String)

class AdvertisingStoppedEvent
