/*
 * Does nothing when clicked, so the discard dialog's cancel button only closes the dialog.
 */
package play.me.hihello.app.presentation.ui.scan.camera

import android.content.DialogInterface

internal object DiscardCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
