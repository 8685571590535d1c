package play.me.hihello.app.activities

import android.view.View

/** No-op click handler used for snackbar dismissal. */
internal object NoOpClickListener : View.OnClickListener {
    /**
     * Left empty on purpose: tapping the Snackbar action already dismisses the bar.
     */
    override fun onClick(v: View?) {}
}
