/*
 * A click handler for the leave-review dialog's cancel button that does nothing.
 */
package play.me.hihello.app.presentation.ui.main

import android.content.DialogInterface

internal object LeaveReviewCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) = Unit
}
