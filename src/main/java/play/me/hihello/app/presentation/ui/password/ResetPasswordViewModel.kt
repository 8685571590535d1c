/*
 * Checks the typed address and sends a password reset for it through AuthRepository. The screen
 * observes four LiveData streams: whether submitting is allowed, the progress visibility, a
 * message string resource, and the address to navigate with. emailChanged only controls the submit
 * button, and submitEmail does not check the address again.
 */
package play.me.hihello.app.presentation.ui.password

import android.util.Patterns
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.Success
import play.me.hihello.app.data.repository.AuthRepository
import play.me.hihello.app.helpers.livedata.fire

/** Sends the password-reset email; navigation carries the address it went to. */
class ResetPasswordViewModel(private val authRepository: AuthRepository) : ViewModel() {

    private val submitEnabled = MutableLiveData<Boolean>()
    private val navigation = MutableLiveData<String>()
    private val progress = MutableLiveData<Int>()
    /**
     * Holds a string resource id, not text.
     */
    private val message = MutableLiveData<Int>()

    fun submitEnabled(): LiveData<Boolean> = submitEnabled

    fun navigation(): LiveData<String> = navigation

    fun progress(): LiveData<Int> = progress

    fun message(): LiveData<Int> = message

    fun emailChanged(email: String) {
        submitEnabled.value = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    }

    fun submitEmail(email: String) {
        progress.value = View.VISIBLE
        viewModelScope.launch {
            val result = authRepository.sendPasswordReset(email.trim())
            progress.value = View.GONE
            // Any result that is not Success takes the error message path.
            if (result is Success) {
                navigation.fire(result.value)
                message.fire(R.string.reset_password_sent)
            } else {
                message.fire(R.string.reset_password_error)
            }
        }
    }
}
