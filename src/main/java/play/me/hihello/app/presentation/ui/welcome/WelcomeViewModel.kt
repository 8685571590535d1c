/*
 * Decides where a launch goes from the session and the user's cards, giving one navigation event
 * per initialize call. With no user id it opens the nav graph at once. Otherwise it shows progress
 * while cards load, then picks onboarding, finishing the activity when the launch carried a link,
 * or the main screen.
 */
package play.me.hihello.app.presentation.ui.welcome

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.provider.SessionDataProvider
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.presentation.ui.models.ProgressModel

/**
 * Routes a launch: with nobody signed in to the intro, a user whose account has no card yet to
 * onboarding, anyone else to the main screen (which takes over a link the launch carried).
 */
class WelcomeViewModel(private val session: SessionDataProvider, private val cardRepository: CardRepository) : ViewModel() {

    val mainScreenEvent = MutableLiveData<Unit>()
    val activityFinishEvent = MutableLiveData<Unit>()
    val onboardingEvent = MutableLiveData<Unit>()
    val launchNavGraphEvent = MutableLiveData<Unit>()
    val externalIntentEvent = MutableLiveData<Uri>()
    val progressModel = MutableLiveData<ProgressModel>()

    fun initialize(intent: Intent) {
        // The link is published before the session check, so it is emitted on every path.
        intent.data?.let { externalIntentEvent.value = it }
        if (session.getUserId() == null) {
            launchNavGraphEvent.value = Unit
            return
        }
        progressModel.value = ProgressModel(View.VISIBLE, R.string.welcome_loading)
        viewModelScope.launch {
            val cards = cardRepository.getCards()
            progressModel.value = ProgressModel(View.GONE)
            when {
                // Only a successful empty list means onboarding. A failed load falls through to
                // the later cases; for example, an error with no link opens the main screen.
                cards is FirebaseSuccess && cards.value.isEmpty() -> onboardingEvent.value = Unit
                // Checked after the card test, so a user without cards goes to onboarding even
                // when a link came.
                intent.data != null -> activityFinishEvent.value = Unit
                else -> mainScreenEvent.value = Unit
            }
        }
    }
}
