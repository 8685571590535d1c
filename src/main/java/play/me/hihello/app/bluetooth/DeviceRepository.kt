package play.me.hihello.app.bluetooth

/** A nearby device: [id] is what it advertises (its owner's exchange token), null while it is not known. */
class DeviceProfile(val id: String?)

/**
 * The nearby devices seen per exchange token (one share screen's scan). A device is known from its
 * second sighting on, so one stray packet shows nobody.
 */
class DeviceRepository {

    private val seen = mutableSetOf<Pair<String, String>>()

    fun findProfile(id: String, exchangeToken: String) = DeviceProfile(id.takeIf { id to exchangeToken in seen })

    fun saveProfile(id: String, exchangeToken: String) {
        seen += id to exchangeToken
    }
}
