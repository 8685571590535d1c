/*
 * An image view that paints a filled circle in the swatch colour beneath its image, and outlines
 * the circle only when that colour is white. The fill is transparent until setSwatchColor is
 * called.
 */
package play.me.hihello.app.presentation.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import play.me.hihello.app.R

class RoundedColorSwatch : AppCompatImageView {

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.TRANSPARENT
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, R.color.primary_black)
        strokeWidth =
            context.resources.getDimensionPixelSize(R.dimen.card_border_width).toFloat()
    }

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        val centerWidth = width / 2f
        val centerHeight = height / 2f
        // The radius comes from the width only, inset by half the stroke so the outline fits
        // horizontally. A width of 48 with a stroke of 2 gives a radius of 23.
        val radius = (width / 2f) - (strokePaint.strokeWidth / 2f)
        canvas.drawCircle(centerWidth, centerHeight, radius, fillPaint)
        // Compares resolved colour ints, so any resource that resolves to the same value as white
        // also gets the outline.
        if (fillPaint.color == ContextCompat.getColor(context, R.color.white)) {
            canvas.drawCircle(centerWidth, centerHeight, radius, strokePaint)
        }

        // Called after the circles so that the image draws on top of them.
        super.onDraw(canvas)
    }

    /**
     * Takes a colour resource id, not a colour int; it is resolved through the context.
     */
    fun setSwatchColor(@ColorRes color: Int) {
        fillPaint.color = ContextCompat.getColor(context, color)
    }
}
