package play.me.hihello.app.bluetooth.advertising.model

/** How eagerly the Bluetooth services advertise and scan: fast, or sparing the battery. */
enum class AdvertiseMode { LOW_LATENCY, LOW_POWER }
