// Stand-in for ViewPagerIndicator's TitlePageIndicator (not served): the pager's page titles in a row,
// the current one in bold; a tap on a title turns to its page.
package com.viewpagerindicator

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager

class TitlePageIndicator(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun setViewPager(pager: ViewPager) {
        val adapter = pager.adapter ?: return
        removeAllViews()
        for (i in 0 until adapter.count) addView(TextView(context).apply {
            text = adapter.getPageTitle(i)
            setTextColor(Color.WHITE)
            setPadding(32, 24, 32, 24)
            setOnClickListener { pager.currentItem = i }
        })
        val select = { page: Int ->
            for (i in 0 until childCount) (getChildAt(i) as TextView).setTypeface(null, if (i == page) Typeface.BOLD else Typeface.NORMAL)
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
        select(pager.currentItem)
    }
}
