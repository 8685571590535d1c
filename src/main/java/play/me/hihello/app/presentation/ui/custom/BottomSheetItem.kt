/*
 * Row view with an icon and a label, both taken from the BottomSheetItem XML attributes. Every
 * constructor goes through initAttributes, which inflates the layout, sets the ripple background
 * and then reads the attributes.
 */
package play.me.hihello.app.presentation.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.bottom_sheet_item_layout.view.*
import play.me.hihello.app.R

class BottomSheetItem : ConstraintLayout {

    constructor(context: Context) : super(context) {
        initAttributes(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        initAttributes(attrs)
    }

    fun initAttributes(attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.bottom_sheet_item_layout, this, true)
        setBackgroundResource(R.drawable.ripple_white_bg)
        // When the item is built from code with no attributes, no text, icon or tint is applied.
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.BottomSheetItem)
            try {
                with(typedArray) {
                    // The second arguments are used when an attribute is unset.
                    txtItem.setText(getResourceId(R.styleable.BottomSheetItem_sheetItemText, R.string.general_empty))
                    imgItem.setImageResource(getResourceId(R.styleable.BottomSheetItem_sheetItemIcon, R.drawable.ic_visibility_24dp))
                    // The icon is tinted with the title text color, and this covers the fallback
                    // icon too.
                    imgItem.setColorFilter(ContextCompat.getColor(context, R.color.text_title))
                }
            } finally {
                // Recycled in finally, so the TypedArray is returned even if setting the text or
                // icon throws.
                typedArray.recycle()
            }
        }
    }
}
