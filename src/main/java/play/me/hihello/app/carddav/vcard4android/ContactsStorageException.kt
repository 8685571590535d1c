package play.me.hihello.app.carddav.vcard4android

/**
 * @param message   human-readable message describing the exception cause
 * @param cause     (optional) original exception
 */
class ContactsStorageException(
        message: String?,
        cause: Throwable? = null
): Exception(message, cause)
