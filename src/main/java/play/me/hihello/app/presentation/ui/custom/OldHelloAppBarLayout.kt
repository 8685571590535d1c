/*
 * An app bar that inflates its own toolbar layout and offers setters for a centered title, left
 * and right icons, and toolbar background. There are no cached child references: each setter looks
 * up its child view by id on every call. Most icon and text setters also make their view visible,
 * so calling one is enough to show that element. The layout is inflated during construction, so
 * the toolbar children exist before any setter runs.
 */
package play.me.hihello.app.presentation.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import play.me.hihello.app.R

class OldHelloAppBarLayout : AppBarLayout {

    init {
        // Inflates straight into this view, so the ids looked up below are children of the app bar
        // itself.
        LayoutInflater.from(context).inflate(R.layout.old_hello_appbar_layout, this, true)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Looked up again on every read, not stored.
     */
    val toolbar: Toolbar
        get() = findViewById(R.id.toolbar)

    /**
     * Takes a color or drawable resource id, while setBackgroundColor below takes a resolved color
     * value.
     */
    fun setToolbarBackground(colorRes: Int) {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundResource(colorRes)
    }

    // Colors the inner toolbar instead of the app bar itself
    override fun setBackgroundColor(bgColor: Int) {
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(bgColor)
    }

    /**
     * Only sets the text and does not change visibility, unlike setCenterTextStyle.
     */
    fun setCenterText(title: String) {
        findViewById<TextView>(R.id.toolbarCenterText).apply {
            text = title
        }
    }

    fun setCenterTextStyle(textStyle: Int) {
        findViewById<TextView>(R.id.toolbarCenterText).apply {
            visibility = View.VISIBLE
            setTextAppearance(context, textStyle)
        }
    }

    fun setLeftImageRes(drawable: Int) {
        findViewById<ImageView>(R.id.toolbarLeftImage).apply {
            visibility = View.VISIBLE
            setImageResource(drawable)
        }
    }

    /**
     * Passing null still shows the icon, but tapping it does nothing.
     */
    fun setLeftIconListener(listener: (() -> Unit)?) {
        findViewById<ImageView>(R.id.toolbarLeftImage).apply {
            visibility = View.VISIBLE
            setOnClickListener { listener?.invoke() }
        }
    }

    fun setRightImageRes(drawable: Int) {
        findViewById<ImageView>(R.id.toolbarRightImage).apply {
            visibility = View.VISIBLE
            setImageResource(drawable)
        }
    }

    fun setRightIconListener(listener: (() -> Unit)?) {
        findViewById<ImageView>(R.id.toolbarRightImage).apply {
            visibility = View.VISIBLE
            setOnClickListener { listener?.invoke() }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the icon's space in the toolbar stays reserved.
     */
    fun hideRightImage() {
        findViewById<ImageView>(R.id.toolbarRightImage).apply {
            visibility = View.INVISIBLE
        }
    }
}
