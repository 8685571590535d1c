/*
 * Overlay that presents a freshly scanned card. Each constructor inflates the same layout into
 * this view, gives it a dark background and makes it clickable, so taps stop here instead of
 * reaching the views underneath. showCard makes the overlay visible and labels the card with its
 * identity name and a color icon. It then puts a rounded copy of the bitmap into whichever of the
 * two image views matches the bitmap's orientation. setRetakeCallback connects the retake button
 * to an action supplied by the caller.
 */
package play.me.hihello.app.presentation.ui.scan.camera

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import kotlinx.android.synthetic.main.card_scanned_layout.view.*
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.models.v2.CardModel

class CardScannedView : ConstraintLayout {
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(
            R.layout.card_scanned_layout,
            this,
            true
        )

        setBackgroundResource(R.color.black_80)
        isClickable = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(
            R.layout.card_scanned_layout,
            this,
            true
        )

        setBackgroundResource(R.color.black_80)
        isClickable = true
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(
            R.layout.card_scanned_layout,
            this,
            true
        )

        setBackgroundResource(R.color.black_80)
        isClickable = true
    }

    fun showCard(cardModel: CardModel, cardBmap: Bitmap?) {
        visibility = View.VISIBLE

        val colorIcon = ColorMapper.toDrawable(
            cardModel.color,
            context
        )

        txtAssociatedWith.setCompoundDrawablesWithIntrinsicBounds(colorIcon, null, null, null)
        txtAssociatedWith.text = context.getString(R.string.card_scanned_associated, cardModel.identityName)

        // With a null bitmap only the label changes, and the image views keep whatever they showed
        // before.
        cardBmap?.let {
            // Both image views are cleared first because only one of them gets the new drawable
            // below, so an image left from an earlier call is dropped.
            imgCardHorizontal.setImageResource(0)
            imgCardVertical.setImageResource(0)

            val roundedImage = RoundedBitmapDrawableFactory.create(
                resources,
                cardBmap
            )
            
            roundedImage.cornerRadius = resources.getDimensionPixelSize(R.dimen.card_scanned_corner_radius).toFloat()

            // Only bitmaps that are strictly wider than tall use the horizontal view. A square 800
            // by 800 bitmap falls through to the vertical view.
            if (cardBmap.width > cardBmap.height) {
                imgCardHorizontal.visibility = View.VISIBLE
                imgCardVertical.visibility = View.GONE
                imgCardHorizontal.setImageDrawable(roundedImage)
            }
            else {
                imgCardHorizontal.visibility = View.GONE
                imgCardVertical.visibility = View.VISIBLE
                imgCardVertical.setImageDrawable(roundedImage)
            }
        }
    }

    fun setRetakeCallback(retakeClicked: () -> Unit) {
        // Each call replaces the earlier listener, so only the latest callback runs.
        btnRetake.setOnClickListener {
            retakeClicked()
        }
    }
}
