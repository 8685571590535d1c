/*
 * Does nothing when clicked, so the scan-success dialog's button only closes the dialog.
 */
package play.me.hihello.app.presentation.ui.scan.camera

import android.content.DialogInterface

internal object ScanSuccessOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
