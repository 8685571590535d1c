/*
 * Manages the account's app passwords through AccountRepository, exposing the list, errors, a
 * progress visibility and a freshly created password as LiveData. Each operation goes through
 * call, which shows progress, runs the suspend request in viewModelScope, then hides progress.
 * call then routes a success to that operation's handler and a failure to errors. Creating reloads
 * the whole list afterwards, while deleting uses the list the repository returns.
 */
package play.me.hihello.app.presentation.ui.settings.address_book

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import play.me.hihello.app.data.models.AccountAppPassword
import play.me.hihello.app.data.models.FirebaseCallResult
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.repository.AccountRepository
import play.me.hihello.app.helpers.livedata.fire

/** The account's CardDAV app passwords: list, create (the new password is shown once), delete. */
class ManageAddressBooksViewModel(private val context: Context, private val accountRepository: AccountRepository) : ViewModel() {

    private val passwords = MutableLiveData<List<AccountAppPassword>>()
    private val errors = MutableLiveData<Throwable>()
    private val progressVisibility = MutableLiveData<Int>()
    private val newPassword = MutableLiveData<String>()

    fun getPasswords(): LiveData<List<AccountAppPassword>> = passwords

    fun getErrors(): LiveData<Throwable> = errors

    fun getProgressVisibility(): LiveData<Int> = progressVisibility

    fun getNewPassword(): LiveData<String> = newPassword

    fun loadPasswords() = call({ accountRepository.getAppPasswords() }) { passwords.value = it }

    /**
     * The label is trimmed before sending. On success the one-time password fires first, then
     * loadPasswords starts a second call, so progress shows again.
     */
    fun createPassword(label: String) = call({ accountRepository.createAppPassword(label.trim()) }) {
        newPassword.fire(it.password)
        loadPasswords()
    }

    /**
     * The returned list replaces the shown one directly, with no separate reload.
     */
    fun deletePassword(password: AccountAppPassword) = call({ accountRepository.deleteAppPassword(password) }) { passwords.value = it }

    /**
     * Replaces whatever the clipboard holds with plain text labelled "password".
     */
    fun copyPassword(password: String) = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("password", password))

    /**
     * Progress is set before launching. viewModelScope runs on the main dispatcher, so the
     * LiveData writes after the suspension happen on the main thread.
     */
    private fun <T> call(request: suspend () -> FirebaseCallResult<T>, onSuccess: (T) -> Unit) {
        progressVisibility.value = View.VISIBLE
        viewModelScope.launch {
            val result = request()
            progressVisibility.value = View.GONE
            // A result that is neither success nor error is dropped, with progress already hidden.
            when (result) {
                is FirebaseSuccess -> onSuccess(result.value)
                is FirebaseError -> errors.fire(result.value)
                else -> {}
            }
        }
    }
}
