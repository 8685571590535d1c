/*
 * Shows user messages for an activity: short toasts, long snackbars on the content root, OK-only
 * alert dialogs, and hiding the soft keyboard. Every dialog goes through one private builder,
 * where a zero title resource means untitled. The error dialogs add the error title and take their
 * text from the error or from a generic string. The other names only forward to these.
 */
package play.me.hihello.app.helpers.activity

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import play.me.hihello.app.R

/*
 * Toasts, snackbars and dialogs: one implementation each; the other names are the spellings the
 * screens use for the same thing.
 */

fun showToast(activity: Activity, @StringRes messageRes: Int) =
    Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show()

fun showMessage(activity: Activity, @StringRes messageRes: Int) = showToast(activity, messageRes)

/**
 * Attaching to android.R.id.content, the root of the activity's content, lets this work in any
 * screen layout.
 */
fun showSnackbar(activity: Activity, message: CharSequence) =
    Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()

fun showSnackbar(activity: Activity, @StringRes messageRes: Int) = showSnackbar(activity, activity.getString(messageRes))

fun errorSnack(activity: Activity, message: String) = showSnackbar(activity, message)

/**
 * A null listener on OK only closes the dialog. The title is set only for a non-zero resource,
 * since 0 is never a valid resource id.
 */
private fun showDialog(activity: Activity, message: CharSequence, @StringRes titleRes: Int = 0) {
    AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null)
        .apply { if (titleRes != 0) setTitle(titleRes) }.show()
}

fun showMessageDialog(activity: Activity, @StringRes messageRes: Int) = showDialog(activity, activity.getString(messageRes))

fun alert(activity: Activity, @StringRes messageRes: Int) = showMessageDialog(activity, messageRes)

fun showErrorMessage(activity: Activity, @StringRes messageRes: Int) =
    showDialog(activity, activity.getString(messageRes), R.string.error_dialog_title)

/** An error dialog with the error's message, or a generic one when it has none. */
fun showErrorDialog(activity: Activity, error: Throwable?) = showDialog(
    activity, error?.localizedMessage ?: activity.getString(R.string.error_dialog_message), R.string.error_dialog_title
)

/**
 * This is the same dialog as showErrorDialog. For example, null, or an exception with no message,
 * shows error_dialog_message under error_dialog_title.
 */
fun showExceptionDialog(activity: Activity, error: Throwable?) = showErrorDialog(activity, error)

fun showUnexpectedErrorDetails(activity: Activity, error: Throwable?) = showErrorDialog(activity, error)

fun showModal(activity: Activity, error: Throwable?) = showErrorDialog(activity, error)

fun showError(activity: Activity, error: Throwable?) = showErrorDialog(activity, error)

object ErrorDialogs {
    fun show(activity: Activity, error: Throwable?) = showErrorDialog(activity, error)
}

object ActivityUtils {
    fun showMessage(activity: Activity, @StringRes messageRes: Int) = showToast(activity, messageRes)
}

fun finishActivity(activity: Activity) = activity.finish()

fun hideKeyboard(activity: Activity) {
    // With nothing focused, the decor view still carries the window token that the input method
    // manager needs to close the keyboard.
    val view = activity.currentFocus ?: activity.window.decorView
    (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}
