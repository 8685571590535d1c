/*
 * CoordinatorLayout behavior that slides a BottomNavigationView off the bottom edge as nested
 * content scrolls toward its end, and back as it scrolls the other way, following each vertical
 * scroll delta.
 */
package play.me.hihello.app.presentation.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.bottomnavigation.BottomNavigationView

class BottomNavigationBehavior : CoordinatorLayout.Behavior<BottomNavigationView> {

    constructor () : super()
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: BottomNavigationView,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        super.onNestedPreScroll(
            coordinatorLayout,
            child,
            target,
            dx,
            dy,
            consumed,
            type
        )

        // translationY adds dy and is clamped to 0..height. With height 56, translationY 20 and dy
        // 50, it becomes 56 (fully hidden); from 10 with dy -30, it becomes 0. Nothing is written
        // to consumed, so the scrolling view still gets the full delta.
        child.translationY =
            Math.max(0f, Math.min(child.height.toFloat(), child.translationY + dy))
    }

    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout,
        child: BottomNavigationView,
        directTargetChild: View,
        target: View,
        axes: Int,
        type: Int
    ): Boolean {
        // Only a purely vertical nested scroll is accepted, so horizontal scrolls never move the
        // bar.
        return (axes == ViewCompat.SCROLL_AXIS_VERTICAL)
    }
}
