/*
 * A rounded card that inflates a data-bound profile layout and can be filled from either a card
 * model or a contact model. The card model path sets the binding variable and then binds the
 * company/title text directly. The contact model path skips the binding and sets the color
 * background, photo, name and company/title views one by one through BindingAdapters.
 */
package play.me.hihello.app.presentation.ui.custom

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.databinding.DataBindingUtil
import play.me.hihello.app.R
import play.me.hihello.app.databinding.ProfileCardLayoutBinding
import play.me.hihello.app.presentation.ui.models.CardModel
import play.me.hihello.app.presentation.ui.models.ContactModel
import play.me.hihello.app.presentation.utils.BindingAdapters

class ProfileCardView : CardView {

    /**
     * Inflated as a property initializer, which runs during construction right after the
     * superclass constructor, so it happens before the radius is set.
     */
    private var binding: ProfileCardLayoutBinding? =
        DataBindingUtil.inflate<ProfileCardLayoutBinding>(LayoutInflater.from(context), R.layout.profile_card_layout, this, true)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The corner radius comes from a dimension resource and is rounded to whole pixels before
        // conversion to float.
        radius = resources.getDimensionPixelSize(R.dimen.card_radius).toFloat()
    }

    fun setCardModel(cardModel: CardModel) {
        // If binding is null, this line does nothing, but the company/title text below is still
        // bound.
        binding?.cardModel = cardModel
        findViewById<TextView>(R.id.txtCompanyTitleName).apply {
            BindingAdapters.bind(this, cardModel)
        }
    }

    fun setContactModel(contactModel: ContactModel) {
        findViewById<View>(R.id.cardColorBg).apply {
            // Only the contact's color and photo go through BindingAdapters here. The name is
            // assigned as plain text.
            BindingAdapters.bind(this, contactModel.color)
        }
        findViewById<ImageView>(R.id.imgCard).apply {
            BindingAdapters.bind(this, contactModel.photo)
        }
        findViewById<TextView>(R.id.txtCardName).apply {
            text = contactModel.displayName
        }
        findViewById<TextView>(R.id.txtCompanyTitleName).apply {
            BindingAdapters.bind(this, contactModel)
        }
    }
}
