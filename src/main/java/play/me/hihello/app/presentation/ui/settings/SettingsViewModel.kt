/*
 * Backs the settings screen and the onboarding log-out. initialize loads the cards and then the
 * account document and publishes a State. Tap handlers only fire request events (logoutRequest,
 * exportRequest), which are separate from the methods that act (logOut, exportContacts). Deletion,
 * export and the emoji option run through withProgress, which shows progress, runs the repository
 * call in viewModelScope and hides progress when it ends. The activity from initialize is used to
 * start screens and open links and is dropped in onCleared.
 */
package play.me.hihello.app.presentation.ui.settings

import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.FirestoreError
import play.me.hihello.app.data.models.FirestoreSuccess
import play.me.hihello.app.data.provider.SessionDataProvider
import play.me.hihello.app.data.repository.AccountRepository
import play.me.hihello.app.data.repository.AuthRepository
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.share.identity.IdentityIntents
import play.me.hihello.app.presentation.ui.welcome.openLink

/**
 * The account's settings. loggedOut carries the email of a deleted account, or "" after a plain
 * log-out (the welcome screen tells of a deletion only). The onboarding intro uses the log-out
 * members under its own names: logout, logoutConfirmation, clearSession, loggedOut().
 */
class SettingsViewModel(
    private val session: SessionDataProvider,
    private val authRepository: AuthRepository,
    private val accountRepository: AccountRepository,
    private val cardRepository: CardRepository
) : ViewModel() {

    /** What the screen shows: the account's first card's name, its email, the CardDAV emoji option. */
    data class State(val name: String, val email: String, val showEmojiForContacts: Boolean)

    /**
     * Null before initialize and after onCleared, when share and link taps do nothing.
     */
    private var activity: FragmentActivity? = null
    /**
     * Filled before the account is read, so showAccount can use the first card's name; stays empty
     * if the card load fails.
     */
    private var cards = emptyList<CardModel>()
    val state = MutableLiveData<State>()
    val logoutRequest = MutableLiveData<String>()
    val loggedOut = MutableLiveData<String>()
    val exportRequest = MutableLiveData<String>()
    val message = MutableLiveData<Int>()
    val reauthRequired = MutableLiveData<Unit>()
    val progressVisibility = MutableLiveData<Int>()
    val error = MutableLiveData<Throwable>()

    /**
     * Read from the session at each use, and "" when there is none.
     */
    private val email get() = session.getEmail().orEmpty()

    fun initialize(activity: FragmentActivity) {
        this.activity = activity
        viewModelScope.launch {
            (cardRepository.getCards() as? FirebaseSuccess)?.let { cards = it.value }
            // The emoji option defaults to true when carddav_options or its field is absent; a
            // card load failure is ignored, leaving the name empty.
            when (val account = accountRepository.getAccount()) {
                is FirestoreSuccess -> showAccount(account.value.carddav_options?.emojified_field_name ?: true)
                is FirestoreError -> error.fire(account.value)
                else -> {}
            }
        }
    }

    override fun onCleared() {
        activity = null
    }

    private fun showAccount(showEmoji: Boolean) {
        // Always rebuilt from the current cards and email, so it reflects any change to the
        // session email.
        state.value = State(cards.firstOrNull()?.displayName.orEmpty(), email, showEmoji)
    }

    fun onLogOutClicked() = logoutRequest.fire(email)

    fun logOut() {
        authRepository.signOut()
        // signOut is called directly, with no progress and no result check.
        loggedOut.fire("")
    }

    /**
     * logout and clearSession run the same code as onLogOutClicked and logOut, so changes there
     * also affect the onboarding intro.
     */
    fun logout() = onLogOutClicked()

    fun logoutConfirmation(): LiveData<String> = logoutRequest

    fun clearSession() = logOut()

    fun loggedOut(): LiveData<String> = loggedOut

    /** The confirmation the delete dialog asks for. */
    fun isDeleteConfirmationValid(text: String) = text.trim().equals("DELETE", ignoreCase = true)

    /** Deletes the account; the sign-in service may first want a recent log-in (reauthRequired). */
    fun deleteAccount() = withProgress {
        // On success, loggedOut carries the value returned by deleteAccount.
        when (val result = accountRepository.deleteAccount()) {
            is FirebaseSuccess -> loggedOut.fire(result.value)
            is FirebaseError -> if (result.value is FirebaseAuthRecentLoginRequiredException) reauthRequired.fire(Unit) else error.fire(result.value)
            else -> {}
        }
    }

    fun onExportContactsClicked() = exportRequest.fire(email)

    fun exportContacts() = withProgress {
        when (val result = accountRepository.exportContacts()) {
            is FirebaseSuccess -> message.fire(R.string.settings_export_done)
            is FirebaseError -> error.fire(result.value)
            else -> {}
        }
    }

    fun setShowEmojiForContacts(show: Boolean) {
        // Skips a call when the stored value already matches; with no State yet, the comparison is
        // false and the update goes ahead.
        if (state.value?.showEmojiForContacts == show) return
        withProgress {
            // The value returned by the account wins, falling back to the requested one when the
            // field is absent.
            when (val result = accountRepository.setEmojifiedFieldName(show)) {
                is FirestoreSuccess -> showAccount(result.value.carddav_options?.emojified_field_name ?: show)
                is FirestoreError -> {
                    error.fire(result.value)
                    // Assigning the same State again notifies observers, so a switch the user
                    // flipped returns to the stored value.
                    state.value = state.value
                }
                else -> {}
            }
        }
    }

    /** Opens the share screen for the first card. */
    fun onQuickSharingClicked() {
        val activity = activity ?: return
        // With no cards, the tap does nothing.
        cards.firstOrNull()?.let { activity.startActivity(IdentityIntents.createIntent(activity, it)) }
    }

    fun onPrivacyPolicyClicked() = activity?.openLink(R.string.privacy_policy_url)

    fun onLikeOnFacebookClicked() = activity?.openLink(R.string.facebook_page_url)

    fun onFollowOnTwitterClicked() = activity?.openLink(R.string.twitter_page_url)

    fun onReadTheBlogClicked() = activity?.openLink(R.string.blog_url)

    /**
     * Progress is shown synchronously before launch and hidden only after block returns.
     */
    private fun withProgress(block: suspend () -> Unit) {
        progressVisibility.value = View.VISIBLE
        viewModelScope.launch {
            block()
            progressVisibility.value = View.GONE
        }
    }
}
