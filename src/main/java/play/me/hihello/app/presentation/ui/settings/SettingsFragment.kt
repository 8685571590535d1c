/*
 * Drives the settings screen: it binds the layout for data binding, sends each button and switch
 * press to SettingsViewModel, and reacts to the view model's observed streams by redrawing state,
 * showing dialogs, snackbars, progress and errors, or leaving for the welcome screen after logout.
 * onCreateView must run first so the binding exists. onViewCreated then attaches the click
 * listeners, sets up the shared toolbar and initializes the view model with the host activity.
 * Deleting an account goes through a dialog whose confirm button stays disabled until the view
 * model accepts the text typed into it.
 */
package play.me.hihello.app.presentation.ui.settings

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.data.models.SupportType
import play.me.hihello.app.databinding.SettingsFragmentLayoutBinding
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.BlockingProgressView
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.share.app.ShareIntentFactory
import play.me.hihello.app.presentation.ui.support.SupportIntentFactory
import play.me.hihello.app.presentation.ui.welcome.WelcomeIntentFactory
import play.me.hihello.app.helpers.livedata.observeChanges
import play.me.hihello.app.helpers.ui.navigate
import play.me.hihello.app.helpers.ui.onTextChanged
import play.me.hihello.app.helpers.activity.showError

class SettingsFragment : BaseFragment(R.layout.settings_fragment_layout) {

    private val viewModel:SettingsViewModel by viewModel()
    /**
     * Set in onCreateView; showSettings uses a safe call, so a state that arrives while this is
     * null is not drawn.
     */
    private var binding : SettingsFragmentLayoutBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.settings_fragment_layout,container, false)
        binding = DataBindingUtil.bind(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupClickListeners()
        setupToolbar()

        // A detached fragment has no activity, and then the view model is not initialized.
        val activity = activity
        if (activity != null) {
            viewModel.initialize(activity)
        }
    }

    /**
     * The toolbar belongs to the activity's HelloAppBarLayout, so a missing activity or container
     * makes this return without changing anything.
     */
    private fun setupToolbar() {
        val activity = activity ?: return
        val container = activity.findViewById<HelloAppBarLayout>(R.id.mainAppBarContainer) ?: return
        container.findViewById<Toolbar>(R.id.toolbar).title = getActivity()?.getString(R.string.settings_toolbar_title)
        container.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_hihello_corner_logo)
        // Tapping the corner logo opens the share screen built by ShareIntentFactory.
        container.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            startActivity(getActivity()?.let { ShareIntentFactory.createIntent(it) })
        }
    }

    /**
     * Each stream maps to one UI action, and every observer uses this fragment as its owner.
     */
    override fun observeViewModel() {
        viewModel.state.observeChanges(this) {
            showSettings(it)
        }

        viewModel.logoutRequest.observeChanges(this) {
            showLogoutDialog(it)
        }


        viewModel.loggedOut.observeChanges(this) {
            navigateToWelcome(it)
        }

        viewModel.exportRequest.observeChanges(this) {
            showExportDialog(it)
        }

        viewModel.message.observeChanges(this) {
            showSnackbar(it)
        }

        viewModel.reauthRequired.observeChanges(this) {
            showReauthDialog()
        }

        viewModel.progressVisibility.observeChanges(this) {
            // The emitted value is used directly as a View visibility constant on the activity's
            // blocking progress overlay.
            activity?.findViewById<BlockingProgressView>(R.id.mainProgress)?.visibility = it
        }

        viewModel.error.observeChanges(this) { error ->
            activity?.let { showError(it, error) }
        }
    }

    private fun showSnackbar(@StringRes id:Int){
        val activity = activity ?: return
        // Anchored to the activity's content root so the snackbar spans the whole window.
        Snackbar.make(activity.findViewById(android.R.id.content), id, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Finishing the activity after starting the welcome screen stops Back from returning to
     * settings once logged out; the email is handed on to the welcome screen.
     */
    private fun navigateToWelcome(email:String){
        val activity = activity ?: return
        activity.startActivity(WelcomeIntentFactory.createIntent(activity, email))
        activity.finish()
    }


    /**
     * The binding draws most of the state, but the emoji switch is enabled and set by hand. A
     * change to isChecked triggers the listener from setupClickListeners, which passes the same
     * value back to setShowEmojiForContacts.
     */
    private fun showSettings(state: SettingsViewModel.State) {
        binding?.state = state
        requireView().findViewById<Switch>(R.id.swhShowEmojiForContacts).isEnabled = true
        requireView().findViewById<Switch>(R.id.swhShowEmojiForContacts).isChecked = state.showEmojiForContacts
    }

    /**
     * Asks to confirm the export to the given email; only the positive button calls
     * exportContacts.
     */
    private fun showExportDialog(email: String){
        val activity = activity ?: return
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(R.string.settings_export_dialog_title)
        alertDialogBuilder.setMessage(getString(R.string.settings_export_dialog_message, email))
        alertDialogBuilder.setPositiveButton(R.string.settings_export_dialog_export_btn) { _, _ ->
            viewModel.exportContacts()
        }
        alertDialogBuilder.setNegativeButton(R.string.cancel) { _, _ -> }
        alertDialogBuilder.create().show()
    }

    /**
     * Asks to confirm logout for the given email; only the positive button calls logOut, and the
     * result then arrives through loggedOut.
     */
    private fun showLogoutDialog(email: String) {
        val activity = activity ?: return
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setTitle(R.string.logout_title)
        alertDialogBuilder.setMessage(getString(R.string.logout_body, email))
        alertDialogBuilder.setPositiveButton(R.string.logout) { _, _ ->
            viewModel.logOut()
        }
        alertDialogBuilder.setNegativeButton(R.string.cancel) { _, _ -> }
        alertDialogBuilder.create().show()
    }

    /**
     * The custom view is inflated with no parent because the dialog hosts it. The show listener is
     * attached before show() because the dialog's buttons only exist once it is shown.
     */
    private fun showDeleteAccountDialog() {
        val activity = activity ?: return
        val view = View.inflate(activity, R.layout.dialog_delete_account, null)
        val alertDialogBuilder = MaterialAlertDialogBuilder(activity)
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setTitle(R.string.settings_delete_account_title)
        alertDialogBuilder.setMessage(R.string.settings_delete_account_msg)
        alertDialogBuilder.setPositiveButton(
            R.string.settings_delete_account_btn,
            DeleteAccountConfirmListener(view, this)
        )
        alertDialogBuilder.setNegativeButton(R.string.cancel, NoOpDialogListener)
        val alertDialog = alertDialogBuilder.create()

        alertDialog.setOnShowListener(DeleteDialogShowListener(alertDialog, view, activity, this))
        alertDialog.show()
    }

    /**
     * The roles are swapped here: the positive button only dismisses, and the negative button logs
     * out.
     */
    private fun showReauthDialog(){
        val activity = activity ?: return
        val alertDialogBuilder = MaterialAlertDialogBuilder(activity)
        alertDialogBuilder.setTitle(R.string.settings_reauth_title)
        alertDialogBuilder.setMessage(R.string.settings_reauth_msg)
        alertDialogBuilder.setPositiveButton(R.string.cancel, DismissDialogListener)
        alertDialogBuilder.setNegativeButton(R.string.settings_reauth_logout_btn) { _, _ ->
            viewModel.logOut()
        }
        alertDialogBuilder.create().show()
    }


    /**
     * Uses requireView, so this must run after the view exists, as it does from onViewCreated.
     */
    private fun setupClickListeners() {
        requireView().findViewById<TextView>(R.id.btnSendFeedback).setOnClickListener {
            startActivity(getActivity()?.let { SupportIntentFactory.createIntent(it, SupportType.FEEDBACK) })
        }
        requireView().findViewById<TextView>(R.id.btnContactSupport).setOnClickListener {
            startActivity(getActivity()?.let { SupportIntentFactory.createIntent(it, SupportType.SUPPORT) })
        }

        requireView().findViewById<TextView>(R.id.btnLogOut).setOnClickListener {
            viewModel.onLogOutClicked()
        }

        requireView().findViewById<TextView>(R.id.btnDeleteAccount).setOnClickListener {
            showDeleteAccountDialog()
        }

        requireView().findViewById<TextView>(R.id.btnQuickSharing).setOnClickListener {
            viewModel.onQuickSharingClicked()
        }

        requireView().findViewById<TextView>(R.id.btnPrivacyPolicy).setOnClickListener {
            viewModel.onPrivacyPolicyClicked()
        }

        requireView().findViewById<TextView>(R.id.btnExportHelloContacts).setOnClickListener {
            viewModel.onExportContactsClicked()
        }

        requireView().findViewById<TextView>(R.id.btnSetupAddressBook).setOnClickListener {
            // navigate takes the nav host id, the current destination and the action to follow.
            navigate(R.id.mainNavHostFragment, R.id.settingsFragment, R.id.actionSettingsToAddressBook)
        }

        // Fires for taps and for the programmatic changes made in showSettings.
        requireView().findViewById<Switch>(R.id.swhShowEmojiForContacts).setOnCheckedChangeListener { _, isChecked ->
            viewModel.setShowEmojiForContacts(isChecked)
        }

        requireView().findViewById<TextView>(R.id.btnManageCardDav).setOnClickListener {
            navigate(R.id.mainNavHostFragment, R.id.settingsFragment, R.id.actionSettingsToManageCardDav)
        }

        requireView().findViewById<TextView>(R.id.btnLikeOnFacebook).setOnClickListener {
            viewModel.onLikeOnFacebookClicked()
        }

        requireView().findViewById<TextView>(R.id.btnFollowOnTwitter).setOnClickListener {
            viewModel.onFollowOnTwitterClicked()
        }

        requireView().findViewById<TextView>(R.id.btnReadTheBlog).setOnClickListener {
            viewModel.onReadTheBlogClicked()
        }

        // Tapping the identity header does the same as the quick sharing button.
        requireView().findViewById<ConstraintLayout>(R.id.identityContainer).setOnClickListener {
            viewModel.onQuickSharingClicked()
        }
    }

    /**
     * A nested class can read the fragment's private viewModel, so confirming calls deleteAccount
     * directly. Because the button only becomes enabled after valid text, this runs only after
     * confirmation.
     */
    private class DeleteAccountConfirmListener(
        view: View,
        private val fragment: SettingsFragment
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            fragment.viewModel.deleteAccount()
        }
    }

    /**
     * Clicking the button still closes the dialog, because AlertDialog dismisses itself after a
     * button listener runs.
     */
    private object NoOpDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {}
    }

    private object DismissDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // An explicit dismiss, on top of the dialog's automatic close after a button click.
            dialog.dismiss()
        }
    }

    // Keeps the delete button disabled until the typed confirmation is accepted.
    private class DeleteDialogShowListener(
        private val dialog: AlertDialog,
        private val view: View,
        private val activity: FragmentActivity,
        private val fragment: SettingsFragment
    ) : DialogInterface.OnShowListener {
        /**
         * Runs once the dialog is on screen, when getButton can return the real positive button.
         */
        override fun onShow(dialogInterface: DialogInterface) {
            val positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val confirmationText = view.findViewById<EditText>(R.id.edtDelete)
            // Each edit asks isDeleteConfirmationValid again. For example, an empty field gives a
            // disabled button, valid text enables it, and deleting a character disables it again
            // if the rest no longer passes.
            confirmationText.onTextChanged {
                positiveBtn?.isEnabled = fragment.viewModel.isDeleteConfirmationValid(it)
            }
            // The tomato colour marks the button as destructive.
            positiveBtn.setTextColor(ContextCompat.getColor(activity, R.color.tomato))
            // The button starts disabled because onTextChanged only reacts to later edits, so an
            // empty field would otherwise leave it clickable.
            positiveBtn.isEnabled = false
        }
    }
}
