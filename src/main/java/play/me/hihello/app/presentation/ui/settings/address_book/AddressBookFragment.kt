/*
 * Shows a settings screen whose switch turns contact sync on or off. Each switch change goes to
 * the view model, which may ask for a contacts permission request; the fragment requests only the
 * missing contacts permissions and then either reports sync as enabled or unchecks the switch.
 * Sync state coming back from the view model sets the switch. The switch listener is attached
 * before `loadSyncState` runs, so the loaded state also reaches the view model through that
 * listener.
 */
package play.me.hihello.app.presentation.ui.settings.address_book

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import play.me.hihello.app.helpers.livedata.LiveDataObserver
import play.me.hihello.app.helpers.activity.ErrorDialogs
import kotlinx.android.synthetic.main.fragment_address_book.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout

class AddressBookFragment : BaseFragment(R.layout.fragment_address_book) {

    /**
     * Resolved through Koin on first access, so the same instance serves both the setup calls and
     * the observers.
     */
    private val viewModel by lazy { getViewModel<AddressBookViewModel>() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupSyncSwitch()
        viewModel.loadSyncState()
    }

    override fun observeViewModel() {
        LiveDataObserver.observe(viewModel.getErrors(), this) {
            activity?.let { act -> ErrorDialogs.show(act, it) }
        }
        LiveDataObserver.observe(viewModel.getPermissionRequests(), this) {
            requestContactsPermission()
        }
        // Setting `isChecked` fires the listener from `setupSyncSwitch` whenever the value differs
        // from the current state, so `onSyncToggled` receives it.
        LiveDataObserver.observe(viewModel.getSyncEnabled(), this) {
            swhSyncContacts.isChecked = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupToolbar() {
        // The toolbar belongs to the activity's shared app bar, so this fragment sets its own
        // title, back icon and back action; nothing happens if the activity or app bar is absent.
        activity?.let {
            val appBar = it.findViewById<HelloAppBarLayout>(R.id.mainAppBarContainer)
            appBar?.also { layout ->
                layout.findViewById<Toolbar>(R.id.toolbar).title = layout.context.getString(R.string.address_book_toolbar_title)
                layout.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_purple)
                layout.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity?.onBackPressed() }
            }
        }
    }

    private fun setupSyncSwitch() {
        swhSyncContacts.setOnCheckedChangeListener { _, isChecked ->
            viewModel.onSyncToggled(isChecked)
        }
    }

    private fun requestContactsPermission() {
        activity?.let { act ->
            val permissions = mutableSetOf(
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS
            )
            // Only the permissions that are not granted yet are requested
            val permissionsToRequest = permissions.filter {
                ContextCompat.checkSelfPermission(act, it) != PackageManager.PERMISSION_GRANTED
            }
            // Example: if READ is granted but WRITE is not, only WRITE is requested; if both are
            // granted, sync is enabled with no prompt.
            if (permissionsToRequest.isNotEmpty()) {
                // Request code 1 is the value `onRequestPermissionsResult` checks for.
                requestPermissions(permissionsToRequest.toTypedArray(), 1)
            } else {
                viewModel.setSyncEnabled(true)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result array is ignored, which is what Android delivers when the request is
        // interrupted.
        if (requestCode == 1 && grantResults.isNotEmpty()) {
            // Only the first result decides; when both permissions were requested, that is
            // READ_CONTACTS, since the set and the filter keep insertion order.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                viewModel.setSyncEnabled(true)
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Unchecking also fires the switch listener with false.
                swhSyncContacts.isChecked = false
                // If the rationale should not be shown for either permission, the dialog offers to
                // open settings instead.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) ||
                    !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS)
                ) {
                    showPermissionSettingsDialog()
                }
            }
        }
    }

    private fun showPermissionSettingsDialog() {
        activity?.let { act ->
            AlertDialog.Builder(act).apply {
                setMessage(R.string.address_book_contact_perm_in_settings)
                // Opening the app settings is left to the view model; Cancel only dismisses.
                setPositiveButton(R.string.dismiss_open) { _, _ ->
                    viewModel.openAppSettings()
                }
                setNegativeButton(R.string.dismiss_cancel) { _, _ -> }
            }.create().show()
        }
    }

    companion object
}
