package play.me.hihello.app.presentation.ui.custom

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

/** The smooth scroller the list screens reuse to scroll to an item (setTargetPosition). */
class ListSmoothScroller(context: Context) : LinearSmoothScroller(context)
