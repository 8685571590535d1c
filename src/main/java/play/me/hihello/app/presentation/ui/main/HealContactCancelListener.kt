/*
 * A click handler for the heal-contact dialog's cancel button that does nothing.
 */
package play.me.hihello.app.presentation.ui.main

import android.content.DialogInterface

internal object HealContactCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) = Unit
}
