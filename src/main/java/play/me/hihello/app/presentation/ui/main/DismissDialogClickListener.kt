/*
 * A click listener that dismisses the AlertDialog given to it, whichever view was clicked.
 */
package play.me.hihello.app.presentation.ui.main

import android.view.View

import androidx.appcompat.app.AlertDialog

internal class DismissDialogClickListener(private val dialog: AlertDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
