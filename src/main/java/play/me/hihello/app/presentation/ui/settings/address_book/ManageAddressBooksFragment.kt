/*
 * Lists the account's app passwords and lets the user create or delete them through dialogs.
 * `onViewCreated` attaches the adapter before asking the view model to load passwords, and each
 * list the view model emits replaces the adapter's contents. Creating sends the typed description
 * to the view model, and the resulting password comes back through `getNewPassword` to be shown
 * once with a copy button. Tapping a list entry asks for confirmation before deletion, and
 * progress updates drive the host activity's blocking progress view.
 */
package play.me.hihello.app.presentation.ui.settings.address_book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import play.me.hihello.app.helpers.livedata.LiveDataObserver
import play.me.hihello.app.helpers.ui.EditTextExtensions
import play.me.hihello.app.helpers.activity.ErrorDialogs
import kotlinx.android.synthetic.main.fragment_manage_address_books.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import play.me.hihello.app.R
import play.me.hihello.app.data.models.AccountAppPassword
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.BlockingProgressView
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.main.MainActivity

class ManageAddressBooksFragment : BaseFragment(R.layout.fragment_manage_address_books) {

    private val viewModel by lazy { getViewModel<ManageAddressBooksViewModel>() }

    /**
     * Starts empty; the single adapter is reused and only its contents are swapped by the
     * passwords observer.
     */
    private val adapter by lazy { PasswordAdapter(listOf()) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupPasswordList()
        viewModel.loadPasswords()
    }

    override fun observeViewModel() {
        LiveDataObserver.observe(viewModel.getPasswords(), this) {
            adapter.setPasswords(it)
            // The whole list is redrawn after each replacement.
            adapter.notifyDataSetChanged()
        }
        LiveDataObserver.observe(viewModel.getErrors(), this) {
            activity?.let { act -> ErrorDialogs.show(act, it) }
        }
        // The progress view is looked up only when the host is `MainActivity`; under any other
        // activity the emitted visibility value is dropped.
        LiveDataObserver.observe(viewModel.getProgressVisibility(), this) {
            (activity as? MainActivity)?.let { act ->
                act.findViewById<BlockingProgressView>(R.id.mainProgress)?.visibility = it
            }
        }
        LiveDataObserver.observe(viewModel.getNewPassword(), this) {
            showNewPassword(it)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupToolbar() {
        activity?.let { act ->
            act.findViewById<HelloAppBarLayout>(R.id.mainAppBarContainer)?.also { layout ->
                layout.findViewById<Toolbar>(R.id.toolbar).title = activity?.getString(R.string.manage_address_books_title)
                layout.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_purple)
                layout.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity?.onBackPressed() }
            }
        }
    }

    private fun setupPasswordList() {
        // Item clicks hand over the tapped `AccountAppPassword`, which is kept for the delete
        // dialog.
        passwordRecyclerView.adapter = adapter
        adapter.setOnPasswordClickListener {
            showDeletePasswordDialog(it)
        }
        btnGenerateNewPassword.setOnClickListener {
            showCreatePasswordDialog()
        }
    }

    private fun showCreatePasswordDialog() {
        activity?.let { act ->
            val builder = AlertDialog.Builder(act)
            // A null parent is used because the dialog supplies the container once `setView` adds
            // the layout.
            val layout = LayoutInflater.from(act).inflate(R.layout.create_password_layout, null, false)
            builder.apply {
                setMessage(R.string.address_book_create_password_msg)
                setView(layout)
                setPositiveButton(R.string.dialog_create) { _, _ ->
                    val description = EditTextExtensions.text(layout.findViewById<AppCompatEditText>(R.id.createPasswordEditText))
                    viewModel.createPassword(description)
                }
                setNegativeButton(R.string.dismiss_cancel) { _, _ -> }
            }
            builder.show()
        }
    }

    /**
     * This dialog is the only place the new password is shown; copying is handled by the view
     * model, and a toast confirms it.
     */
    private fun showNewPassword(password: String) {
        activity?.let { act ->
            val builder = AlertDialog.Builder(act)
            val layout = View.inflate(act, R.layout.new_password_dialog_layout, null)
            layout.findViewById<TextView>(R.id.txtPassword).text = password
            layout.findViewById<ImageView>(R.id.imgCopyPassword).setOnClickListener {
                viewModel.copyPassword(password)
                Toast.makeText(
                    activity,
                    R.string.address_book_copied_to_clipboard, Toast.LENGTH_SHORT
                ).show()
            }
            builder.apply {
                setMessage(R.string.address_book_new_password_msg)
                setView(layout)
                setPositiveButton(R.string.dismiss_ok) { _, _ -> }
            }
            builder.show()
        }
    }

    private fun showDeletePasswordDialog(password: AccountAppPassword) {
        activity?.let { act ->
            val builder = AlertDialog.Builder(act)
            builder.apply {
                setMessage(R.string.address_book_delete_password_msg)
                // The password object captured from the tapped row is passed unchanged; the list
                // refreshes only when the view model emits new passwords.
                setPositiveButton(R.string.dismiss_yes) { _, _ ->
                    viewModel.deletePassword(password)
                }
                setNegativeButton(R.string.dismiss_cancel) { _, _ -> }
            }
            builder.show()
        }
    }
}
