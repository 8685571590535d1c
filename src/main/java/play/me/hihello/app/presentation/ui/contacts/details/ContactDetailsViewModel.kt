package play.me.hihello.app.presentation.ui.contacts.details

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.provider.SessionDataProvider
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.data.repository.ContactRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.models.VideoModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel

/**
 * One contact's page: one of the account's contacts (by id, refreshable, its card can be changed)
 * or a card seen through a link (handed over whole). Its fields open the apps that call, text,
 * mail, map or browse.
 */
class ContactDetailsViewModel(
    private val contacts: ContactRepository,
    private val cards: CardRepository,
    private val session: SessionDataProvider
) : ViewModel() {

    val contact = MutableLiveData<ContactModel>()
    val progressVisibility = MutableLiveData(View.GONE)
    val blockingProgressVisibility = MutableLiveData(View.GONE)
    val toastMessage = MutableLiveData<Int>()
    val identityInfoVisibility = MutableLiveData<Int>()
    val isRefreshing = MutableLiveData(false)
    val isRefreshEnabled = MutableLiveData(false)
    val associatedCards = MutableLiveData<List<CardModel>>()
    val contactUpdated = MutableLiveData<ContactModel>()
    val video = MutableLiveData<VideoModel>()

    private var activity = WeakReference<FragmentActivity>(null)

    fun loadContact(model: ContactModel, activity: FragmentActivity) {
        this.activity = WeakReference(activity)
        show(model)
    }

    fun loadContactById(id: String, activity: FragmentActivity) {
        this.activity = WeakReference(activity)
        progressVisibility.value = View.VISIBLE
        read(id)
    }

    fun refresh() = contact.value?.let { read(it.id) }

    /** The screen stops its player when paused; nothing else runs here meanwhile. */
    fun onPause() = Unit

    /** The screen plays the video again once it is back. */
    fun onResume() = video.value?.let { video.value = it }

    /** Another page changed this contact. */
    fun updateContact(model: ContactModel) {
        if (model.id == contact.value?.id && model != contact.value) show(model)
    }

    fun onIdentityCardClicked() = launch {
        when (val result = cards.getCards()) {
            is FirebaseSuccess -> associatedCards.fire(result.value)
            else -> toastMessage.fire(R.string.contact_details_error)
        }
    }

    /** Ties the contact to the account's [card] on the server; every page then learns of it. */
    fun selectCard(card: CardModel) {
        val id = contact.value?.id ?: return
        blockingProgressVisibility.value = View.VISIBLE
        launch {
            when (val result = contacts.updateAssociatedId(id, card.id)) {
                is FirebaseSuccess -> show(result.value).also { contactUpdated.fire(result.value) }
                else -> toastMessage.fire(R.string.contact_details_error)
            }
            blockingProgressVisibility.value = View.GONE
        }
    }

    fun onPhoneClicked(e164: String) = open(Intent.ACTION_DIAL, "tel:$e164")

    fun onMessageClicked(e164: String) = open(Intent.ACTION_SENDTO, "smsto:$e164")

    fun onEmailClicked(email: String) = open(Intent.ACTION_SENDTO, "mailto:$email")

    fun onAddressClicked(address: String) = open(Intent.ACTION_VIEW, "geo:0,0?q=" + Uri.encode(address))

    fun onUrlClicked(url: String) = open(Intent.ACTION_VIEW, url)

    private fun open(action: String, uri: String) {
        try {
            activity.get()?.startActivity(Intent(action, Uri.parse(uri)))
        } catch (e: ActivityNotFoundException) {
            toastMessage.fire(R.string.contact_details_no_app)
        }
    }

    private fun read(id: String) = launch {
        when (val result = contacts.getContacts()) {
            is FirebaseSuccess -> result.value.find { it.id == id }?.let { show(it) } ?: toastMessage.fire(R.string.contact_details_error)
            is FirebaseError -> toastMessage.fire(R.string.contact_details_error)
            else -> {}
        }
        progressVisibility.value = View.GONE
        isRefreshing.value = false
    }

    /** The account's own contact shows which card it was given; a card seen through a link doesn't. */
    private fun show(model: ContactModel) {
        val own = model.accountId == session.getUserId()
        contact.value = model
        identityInfoVisibility.value = if (own) null else View.GONE
        isRefreshEnabled.value = own
        video.value = model.avatar?.videoUri?.let { VideoModel(Uri.parse(it), View.VISIBLE) } ?: VideoModel()
    }

    private fun launch(block: suspend () -> Unit) = viewModelScope.launch { block() }
}
