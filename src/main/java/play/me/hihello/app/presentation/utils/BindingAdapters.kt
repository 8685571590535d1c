package play.me.hihello.app.presentation.utils

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.helpers.ui.loadAvatar
import play.me.hihello.app.presentation.ui.models.CardModel
import play.me.hihello.app.presentation.ui.models.ContactModel

/**
 * How profile_card_layout shows a card or contact; ProfileCardLayoutBinding and ProfileCardView
 * call these.
 */
object BindingAdapters {

    /** The "title, company" line; either part may be blank. */
    @JvmStatic
    fun bind(view: TextView, cardModel: CardModel) {
        view.text = titleAndCompany(cardModel.title, cardModel.company)
    }

    @JvmStatic
    fun bind(view: TextView, contactModel: ContactModel) {
        view.text = titleAndCompany(contactModel.title, contactModel.company)
    }

    /** [color] is a card colour index. */
    @JvmStatic
    fun bind(view: View, color: Int) = view.setBackgroundResource(ColorMapper.colorRes(color))

    @JvmStatic
    fun bind(view: ImageView, photo: String) = loadAvatar(view, photo.ifEmpty { null })

    private fun titleAndCompany(title: String, company: String) =
        listOf(title, company).filter { it.isNotBlank() }.joinToString(", ")
}
