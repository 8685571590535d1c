/*
 * Backs the support screen for either a support request or feedback, chosen by SupportType.
 * initialize must run first: it sets the type and publishes the sender email, the type's hint and
 * title, and the current message. Each edit reaches the model through updateMessage. send builds a
 * SupportRequestModel from that text plus platform, OS release, model, country and app version,
 * and reports success, an error text or a blank message through one-shot events.
 */
package play.me.hihello.app.presentation.ui.support

import android.app.Application
import android.os.Build
import android.view.View
import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.launch
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.SupportRequestModel
import play.me.hihello.app.data.models.SupportType
import play.me.hihello.app.data.provider.SessionDataProvider
import play.me.hihello.app.data.repository.AccountRepository
import play.me.hihello.app.helpers.livedata.fire

/** A support request or feedback: the message the user writes, sent with the device's details. */
class SupportViewModel(
    private val app: Application,
    private val accounts: AccountRepository,
    private val session: SessionDataProvider
) : ViewModel() {

    /** What the screen shows: the sender, the hint and title of the type, the message. */
    data class SupportModel(val from: String, val msgHint: CharSequence, val message: String, @StringRes val pageTitle: Int)

    val supportModel = MutableLiveData<SupportModel>()
    val msgErrorEvent = MutableLiveData<Unit>()
    val genericErrorEvent = MutableLiveData<String>()
    val loadingVisibility = MutableLiveData(View.GONE)
    val emailSentEvent = MutableLiveData<Unit>()

    /**
     * SUPPORT is used until initialize sets the type.
     */
    private var type = SupportType.SUPPORT
    /**
     * Kept across initialize calls, which republish the stored text, so a rebuilt screen gets the
     * draft back.
     */
    private var message = ""

    fun initialize(type: SupportType) {
        this.type = type
        // A missing session email is shown as an empty sender.
        supportModel.value = SupportModel(session.getEmail().orEmpty(), app.getString(type.hint), message, type.title)
    }

    fun updateMessage(message: String) {
        this.message = message
    }

    /** Sends the message; an empty one is refused. */
    fun send() {
        // Whitespace-only text counts as empty: msgErrorEvent fires and nothing is sent.
        if (message.isBlank()) return msgErrorEvent.fire(Unit)
        // A null versionName is sent as an empty string.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName.orEmpty()
        val request = SupportRequestModel(type.ordinal, "Android", Build.VERSION.RELEASE, Build.MODEL, Locale.getDefault().country,
            version, message, app.getString(type.subject))
        loadingVisibility.value = View.VISIBLE
        viewModelScope.launch {
            val result = accounts.sendSupportMessage(request)
            if (result is FirebaseSuccess) emailSentEvent.fire(Unit)
            else genericErrorEvent.fire((result as? FirebaseError)?.value?.localizedMessage.orEmpty())
            // Loading hides after the event fires, on both paths.
            loadingVisibility.value = View.GONE
        }
    }
}
