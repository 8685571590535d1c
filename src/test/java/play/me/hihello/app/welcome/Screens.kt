package play.me.hihello.app.welcome

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import play.me.hihello.app.ServerRule

/* What the screen tests do as a user: launch, tap, type, read the dialog, see the next screen. */

/** Runs the main looper for a few frames (layout passes run on the clock). */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent()): T = launchController(type, intent).get()

/** Launches as [launch] does and keeps the controller, to take the screen on to its later states. */
fun <T : Activity> launchController(type: Class<T>, intent: Intent = Intent()): ActivityController<T> =
    Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().also { idle() }

/** The view [id] of the screen (there must be one). */
fun <T : View> Activity.find(id: Int): T = findViewById<T>(id)!!

fun Activity.click(id: Int) {
    find<View>(id).performClick()
    idle()
}

fun Activity.type(id: Int, text: String) {
    find<EditText>(id).setText(text)
    idle()
}

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun AlertDialog.click(button: Int) {
    getButton(button).performClick()
    idle()
}

/** Waits for the screen that [activity] starts next. */
fun ServerRule.nextScreen(activity: Activity): Intent {
    var next: Intent? = null
    try {
        waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
    } catch (e: IllegalStateException) {
        // Say what the screen shows instead: an error dialog or a message.
        val shown = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.message() ?: ShadowToast.getTextOfLatestToast()
        throw IllegalStateException("No next screen from ${activity.javaClass.simpleName}; shown: $shown", e)
    }
    return next!!
}
