/*
 * Dialog click listener that ignores every click, used where a button only needs to close its
 * dialog.
 */
package play.me.hihello.app.presentation.ui.onboarding.photo

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // no op
    }
}
