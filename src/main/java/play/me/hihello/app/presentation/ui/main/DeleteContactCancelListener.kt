/*
 * A click handler for the delete-contact dialog's cancel button that does nothing.
 */
package play.me.hihello.app.presentation.ui.main

import android.content.DialogInterface

internal object DeleteContactCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) = Unit
}
