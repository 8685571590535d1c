/*
 * Draws a vertical dashed line down the horizontal center of the view, using a stroke width, color
 * and dash interval taken from resources.
 */
package play.me.hihello.app.presentation.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import play.me.hihello.app.R

class DashedLine @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val linePaint: Paint = Paint()
    private val linePath: Path = Path()

    init {
        linePaint.color = ContextCompat.getColor(context, R.color.primary_black)
        linePaint.strokeWidth =
            resources.getDimensionPixelSize(R.dimen.profile_dashed_line_width).toFloat()
        // STROKE style makes the path draw as a line that the dash effect can break into segments.
        linePaint.style = Paint.Style.STROKE
        val size = resources.getDimensionPixelSize(R.dimen.profile_dashed_line_interval).toFloat()
        // Equal on and off lengths give dashes and gaps of the same size; phase 0 starts with a
        // dash at the top.
        linePaint.pathEffect =
            DashPathEffect(floatArrayOf(size, size), 0f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The path is reset on each draw so segments from earlier draws do not build up in the
        // reused object.
        linePath.reset()
        // With a width of 10, the line runs at x = 5 from the top edge to the bottom.
        linePath.moveTo(width / 2f, 0f)
        linePath.lineTo(width / 2f, height.toFloat())
        canvas.drawPath(linePath, linePaint)
    }
}
