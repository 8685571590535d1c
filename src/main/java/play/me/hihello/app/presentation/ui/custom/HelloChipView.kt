/*
 * A CardView chip that shows a nearby user's name and, when a photo URL is present, that photo.
 * Each constructor inflates the same layout and sets the corner radius from a dimension resource.
 * setNearbyUserModel fills the views afterwards.
 */
package play.me.hihello.app.presentation.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import play.me.hihello.app.R.id as ViewIds
import play.me.hihello.app.helpers.ui.ImageLoader
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.models.NearbyUserModel

class HelloChipView : CardView {

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.hello_chip_layout, this, true)
        // The dimension is read in whole pixels and converted to a float radius.
        radius = resources.getDimensionPixelSize(R.dimen.hello_chip_elevation).toFloat()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.hello_chip_layout, this, true)
        radius = resources.getDimensionPixelSize(R.dimen.hello_chip_elevation).toFloat()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle) {
        LayoutInflater.from(context).inflate(R.layout.hello_chip_layout, this, true)
        radius = resources.getDimensionPixelSize(R.dimen.hello_chip_elevation).toFloat()
    }

    fun setNearbyUserModel(nearbyUserModel: NearbyUserModel) {
        // With a photo URL, the image is shown and handed to ImageLoader. A null URL hides the
        // image with GONE so that it takes no space.
        nearbyUserModel.photoUrl?.apply {
            findViewById<ImageView>(ViewIds.imgHelloChip).visibility = View.VISIBLE
            ImageLoader.load(findViewById(ViewIds.imgHelloChip), this)
        } ?: findViewById<ImageView>(ViewIds.imgHelloChip).let {
            it.visibility = View.GONE
        }
        // The name is set whether or not there is a photo.
        findViewById<TextView>(ViewIds.txtHelloChip).let {
            it.text = nearbyUserModel.name
        }
    }
}
