/*
 * Argument and direction plumbing for the contacts screen, built and read by hand with Bundles.
 */
package play.me.hihello.app.presentation.ui.contacts.index

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs
import androidx.navigation.NavDirections
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.contacts.swipe.ContactSwipeFragmentArgs
import play.me.hihello.app.presentation.ui.models.ContactGroupModel
import play.me.hihello.app.presentation.ui.models.ContactSwipeModel

/** The contacts screen's navigation arguments: the group it shows (a ContactGroupModel groupType). */
class ContactsNavArgs(val source: String) : NavArgs {

    companion object {
        const val SOURCE = "source"

        /**
         * A bundle without a source opens all contacts.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ContactsNavArgs(bundle.getString(SOURCE) ?: ContactGroupModel.TYPE_ALL)
    }
}

/** The contacts screen's navigation actions. */
object ContactsFragmentDirections {

    fun actionContactSwipe(contactSwipeModel: ContactSwipeModel): NavDirections = object : NavDirections {
        override fun getActionId() = R.id.actionContactSwipe

        // The swipe model travels under the key ContactSwipeFragmentArgs names, the one that
        // screen reads.
        override fun getArguments() = bundleOf(ContactSwipeFragmentArgs.KEY to contactSwipeModel)
    }
}
