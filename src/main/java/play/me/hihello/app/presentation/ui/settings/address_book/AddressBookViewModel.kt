/*
 * Keeps the device-contacts sync switch state for the settings screen. It combines a flag in
 * private shared preferences with a live check of the contacts read and write permissions.
 * loadSyncState works out the shown value, and onSyncToggled either turns sync off at once or only
 * fires a permission request. setSyncEnabled is the one method that writes the stored flag.
 */
package play.me.hihello.app.presentation.ui.settings.address_book

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import play.me.hihello.app.helpers.livedata.fire

/**
 * The device-contacts sync switch: kept on this device, and on only while the contacts permissions
 * are granted. Turning it on asks the screen for them (permissionRequests).
 */
class AddressBookViewModel(private val context: Context) : ViewModel() {

    private val preferences = context.getSharedPreferences("address_book", Context.MODE_PRIVATE)
    private val errors = MutableLiveData<Throwable>()
    private val permissionRequests = MutableLiveData<Unit>()
    private val syncEnabled = MutableLiveData<Boolean>()

    fun getErrors(): LiveData<Throwable> = errors

    fun getPermissionRequests(): LiveData<Unit> = permissionRequests

    fun getSyncEnabled(): LiveData<Boolean> = syncEnabled

    fun loadSyncState() {
        // Both permissions must be granted. If either is missing, the stored flag is ignored and
        // the switch shows off, though the saved preference stays as it was.
        val granted = listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
            .all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        syncEnabled.value = granted && preferences.getBoolean(SYNC_KEY, false)
    }

    fun onSyncToggled(enabled: Boolean) {
        // Turning on while the value is already true does nothing. Turning on from false, or from
        // null before loadSyncState, leaves the value unchanged and only fires a request.
        if (!enabled) setSyncEnabled(false) else if (syncEnabled.value != true) permissionRequests.fire(Unit)
    }

    fun setSyncEnabled(enabled: Boolean) {
        // apply() writes to disk asynchronously, while the LiveData changes at once.
        preferences.edit().putBoolean(SYNC_KEY, enabled).apply()
        syncEnabled.value = enabled
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the held context need not be an Activity.
     */
    fun openAppSettings() = context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    private companion object {
        const val SYNC_KEY = "sync_contacts"
    }
}
