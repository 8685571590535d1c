package play.me.hihello.app.log

import android.util.Log

/**
 * The app's one logger; the files that log import it under several names
 * (AppLogger.d/i/info/debug, Logger.log).
 */
object AppLogger {

    fun d(tag: String, message: String?) {
        Log.d(tag, message.orEmpty())
    }

    fun debug(tag: String, message: String?) = d(tag, message)

    fun i(tag: String, message: String?) {
        Log.i(tag, message.orEmpty())
    }

    fun info(tag: String, message: String?) = i(tag, message)

    fun log(tag: String, message: String?) = d(tag, message)
}
