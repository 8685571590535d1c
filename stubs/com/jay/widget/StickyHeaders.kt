// Stand-in for the sticky-header layout managers (com.jay.widget), which no registry serves: plain
// linear and grid layout managers. Header rows scroll with the list; they don't stick to the top.
package com.jay.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** An adapter whose headers would stick. */
interface StickyHeaders {
    fun isStickyHeader(position: Int): Boolean
}

class StickyHeadersLinearLayoutManager<T>(context: Context?) : LinearLayoutManager(context)
        where T : RecyclerView.Adapter<*>, T : StickyHeaders

class StickyHeadersGridLayoutManager<T>(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount)
        where T : RecyclerView.Adapter<*>, T : StickyHeaders
