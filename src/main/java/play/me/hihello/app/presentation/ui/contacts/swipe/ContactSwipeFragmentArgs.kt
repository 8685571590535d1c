package play.me.hihello.app.presentation.ui.contacts.swipe

import android.os.Bundle
import androidx.navigation.NavArgs
import play.me.hihello.app.presentation.ui.models.ContactSwipeModel

/** The swipe screen's navigation arguments: the contacts to page through and the one to start at. */
class ContactSwipeFragmentArgs(private val contactSwipeModel: ContactSwipeModel) : NavArgs {

    fun initialModel() = contactSwipeModel

    companion object {
        const val KEY = "contactSwipeModel"

        @JvmStatic
        fun fromBundle(bundle: Bundle) = ContactSwipeFragmentArgs(bundle.getParcelable(KEY)!!)
    }
}
