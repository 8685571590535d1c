/*
 * Does nothing when clicked, so the no-scans dialog's OK button only closes the dialog.
 */
package play.me.hihello.app.presentation.ui.scan.camera

import android.content.DialogInterface

internal object NoScansOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
