/*
 * Overlay view that shows a progress message and starts hidden; callers show or hide it by setting
 * its visibility, as CreateAccountFragment does after finding it by id.
 */
package play.me.hihello.app.presentation.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import kotlinx.android.synthetic.main.blocking_progress_layout.view.*
import play.me.hihello.app.R

class BlockingProgressView : ConstraintLayout {

    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.blocking_progress_layout, this, true)
        setBackgroundResource(R.color.black_40)
        // Being clickable makes the overlay consume touches, so views beneath it do not react
        // while it is visible.
        isClickable = true
        visibility = View.GONE
        // The raised elevation draws the overlay above sibling views that have lower elevation.
        elevation = resources.getDimensionPixelSize(R.dimen.blocking_progress_elevation).toFloat()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.blocking_progress_layout, this, true)
        setBackgroundResource(R.color.black_40)
        isClickable = true
        visibility = View.GONE
        elevation = resources.getDimensionPixelSize(R.dimen.blocking_progress_elevation).toFloat()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.blocking_progress_layout, this, true)
        setBackgroundResource(R.color.black_40)
        isClickable = true
        visibility = View.GONE
        elevation = resources.getDimensionPixelSize(R.dimen.blocking_progress_elevation).toFloat()
    }

    /**
     * A resource id of 0 means no message, so the label is cleared instead of calling setText(0),
     * which would fail to find a resource.
     */
    fun setProgressMessage(@StringRes messageResId: Int) {
        if (messageResId != 0) {
            txtProgress.setText(messageResId)
        } else {
            txtProgress.text = ""
        }
    }
}
