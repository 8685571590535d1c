/*
 * Receiver forms of the Messages.kt helpers. A string resource always gives a short toast,
 * whatever the name, while showError with a Throwable opens the error dialog.
 */
package play.me.hihello.app.helpers.activity

import android.app.Activity
import androidx.annotation.StringRes

/* The receiver forms of the helpers in Messages.kt. */

fun Activity.showToast(@StringRes messageRes: Int) = showToast(this, messageRes)

fun Activity.showMessage(@StringRes messageRes: Int) = showToast(this, messageRes)

fun Activity.showError(@StringRes messageRes: Int) = showToast(this, messageRes)

fun Activity.showError(error: Throwable?) = showErrorDialog(this, error)

fun Activity.hideKeyboard() = hideKeyboard(this)
