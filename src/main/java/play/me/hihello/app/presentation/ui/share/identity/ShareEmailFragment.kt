/*
 * Email tab of the share screen, using the activity-scoped ShareViewModel. The send button passes
 * the form to sendEmail, and every email message the model fires shows as a toast. Only the sent
 * message clears the three fields, so an invalid address or a failed send keeps what the user
 * typed.
 */
package play.me.hihello.app.presentation.ui.share.identity

import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.fragment_share_email.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import play.me.hihello.app.R
import play.me.hihello.app.helpers.activity.showToast
import play.me.hihello.app.helpers.livedata.observeValue
import play.me.hihello.app.helpers.ui.textOf
import play.me.hihello.app.presentation.ui.custom.BaseFragment

/** Sends the card to an email address, with a note; a sent card clears the form. */
class ShareEmailFragment : BaseFragment(R.layout.fragment_share_email) {

    private val viewModel: ShareViewModel by sharedViewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnShareEmailSend.setOnClickListener {
            // Email and name are trimmed; the note goes as typed, and the view model turns a blank
            // note into null.
            viewModel.sendEmail(edtShareEmail.textOf().trim(), edtShareName.textOf().trim(), edtShareNote.textOf())
        }
    }

    override fun observeViewModel() {
        viewModel.emailMessage.observeValue(viewLifecycleOwner) { message ->
            showToast(requireActivity(), message)
            if (message == R.string.share_email_sent) listOf(edtShareEmail, edtShareName, edtShareNote).forEach { it.text = null }
        }
    }
}
