/*
 * Draws a sine-shaped band across the view. First it fills the area under the curve with white,
 * then it strokes the curve in short segments whose width narrows from left to right. The widths
 * come from XML attributes, with dimension resources as defaults. setCardModel and
 * setContactModelV2 change only the stroke colour, through ColorMapper. Both paths are reused
 * across onDraw calls and reset at the start of each.
 */
package play.me.hihello.app.presentation.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import play.me.hihello.app.R.styleable as StyleableAttrs
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel
import kotlin.math.PI
import kotlin.math.sin

class ProfileHeaderView : View {

    private val wavePath = Path()
    private val shadowPath = Path()

    private var baseWidth = 0f
    private var shiftWidth = 0f

    private val strokePaint: Paint
    private val fillPaint: Paint

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        // A plain View skips onDraw unless this is cleared.
        setWillNotDraw(false)

        context.obtainStyledAttributes(attrs, StyleableAttrs.ProfileHeaderView).also {
            try {
                baseWidth = it.getDimensionPixelSize(
                    StyleableAttrs.ProfileHeaderView_swooshBaseWidth,
                    resources.getDimensionPixelSize(R.dimen.contact_details_swoosh_base_width)
                ).toFloat()
                shiftWidth = it.getDimensionPixelSize(
                    StyleableAttrs.ProfileHeaderView_swooshShiftWidth,
                    resources.getDimensionPixelSize(R.dimen.contact_details_swoosh_shift_width)
                ).toFloat()
            } finally {
                it.recycle()
            }
        }

        strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isDither = true
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            // Starting width only; onDraw sets it again for each segment that has x of 0 or more.
            strokeWidth = baseWidth.plus(shiftWidth)
            style = Paint.Style.STROKE
            color = ContextCompat.getColor(context, R.color.white)
        }
        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = ContextCompat.getColor(context, R.color.white)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Pixels per radian: 1.05 wave periods span the view's width
        val period = width * 1.05f / (2 * PI.toFloat())
        // A step of 0.1 radians covers the 3π range in about 95 points.
        val increment = 0.1f

        val swooshWidth = baseWidth.plus(shiftWidth)
        // Keeps the thick stroke inside the view. For example, a height of 200 and a swoosh width
        // of 40 give an amplitude of 80, so the curve runs from y 20 to y 180.
        val amplitude = (height / 2f) - (swooshWidth / 2f)
        val centerY = height / 2f

        // The curve runs from -π/2 to 5π/2. With a width of 600, the period is about 100.3 px per
        // radian, so x runs from about -157 to about 788, past both edges.
        val startAngle = -(PI.toFloat() / 2)
        val endAngle = 2 * PI.toFloat() + PI.toFloat() / 2

        var lastX = startAngle * period

        wavePath.reset()
        wavePath.moveTo(
            lastX,
            amplitude * sin(startAngle.toDouble()).toFloat() + amplitude
        )
        shadowPath.reset()
        shadowPath.moveTo(
            lastX,
            amplitude * sin(startAngle.toDouble()).toFloat() + amplitude
        )
        var angle = startAngle
        // The shadow path follows the curve through every step before being closed along the
        // bottom.
        while (angle <= endAngle) {
            val yPoint = amplitude * sin(angle.toDouble()).toFloat() + centerY
            shadowPath.lineTo(angle * period, yPoint)
            angle += increment
        }
        // From the last curve point the path goes down to the bottom-right corner, then to the
        // bottom-left, and close() returns it to the start.
        shadowPath.lineTo(width.toFloat(), height.toFloat())
        shadowPath.lineTo(0f, height.toFloat())
        shadowPath.close()
        canvas.drawPath(shadowPath, fillPaint)

        var lastY = amplitude * sin(startAngle.toDouble()).toFloat() + centerY
        angle = startAngle
        // Each step is drawn as its own one-segment path so that it can have its own stroke width;
        // lastX and lastY carry the previous end point.
        while (angle <= endAngle) {
            val yPoint = amplitude * sin(angle.toDouble()).toFloat() + centerY
            val x = angle * period
            wavePath.reset()
            wavePath.moveTo(lastX, lastY)
            wavePath.lineTo(x, yPoint)
            angle += increment
            // Segments left of the view keep the previous width. At x = 0 the width is base plus
            // shift, at half the width it is half the base plus shift, and at the right edge it is
            // shift alone.
            if (x >= 0f) {
                // The stroke thins out towards the right edge
                strokePaint.strokeWidth = (1f - x / width) * baseWidth + shiftWidth
            }
            canvas.drawPath(wavePath, strokePaint)
            lastY = yPoint
            lastX = x
        }
    }

    /**
     * Only the stroke colour changes; the fill stays white.
     */
    fun setCardModel(cardModel: CardModel) {
        strokePaint.color =
            ContextCompat.getColor(context, ColorMapper.getColorResFor(cardModel.color))
    }

    fun setContactModelV2(contactModel: ContactModel) {
        strokePaint.color =
            ContextCompat.getColor(context, ColorMapper.getColorResFor(contactModel.color))
    }
}
