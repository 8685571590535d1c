/*
 * A click listener that does nothing, shared by field rows that have no tap action.
 */
package play.me.hihello.app.presentation.ui.cards.details

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
