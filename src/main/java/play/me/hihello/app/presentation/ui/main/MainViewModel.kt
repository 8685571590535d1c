package play.me.hihello.app.presentation.ui.main

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.Navigation
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.exception.InvalidShareLinkException
import play.me.hihello.app.data.models.FirebaseCallResult
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.FirestoreError
import play.me.hihello.app.data.provider.SessionDataProvider
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.data.repository.ContactRepository
import play.me.hihello.app.data.repository.ExchangeRepository
import play.me.hihello.app.helpers.activity.navigate
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.cards.edit.startCardEdit
import play.me.hihello.app.presentation.ui.contacts.edit.ContactEditActivity
import play.me.hihello.app.presentation.ui.contacts.index.ContactListOptionsActivity
import play.me.hihello.app.presentation.ui.models.CardSwipeModel
import play.me.hihello.app.presentation.ui.models.ContactQueueBadge
import play.me.hihello.app.presentation.ui.models.ContactSwipeModel
import play.me.hihello.app.presentation.ui.models.ExchangeContactParcel
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel
import play.me.hihello.app.presentation.ui.share.identity.IdentityIntents

/**
 * The main screen's view model, shared by the screens it hosts: it opens the child screens, turns
 * links and notifications into the card or contact to show, and passes card and contact changes
 * between the screens as one-off events. The prompts (like / feedback, location, app update) are
 * asked here.
 */
@Suppress("TooManyFunctions")
class MainViewModel(
    private val context: Context,
    private val cards: CardRepository,
    private val contacts: ContactRepository,
    private val exchanges: ExchangeRepository,
    private val session: SessionDataProvider,
    private val updates: AppUpdateManager
) : ViewModel() {

    /** The blocking progress of the main screen: its visibility and message. */
    class ProgressState(private val visibility: Int, @StringRes private val messageRes: Int) {
        fun visibility() = visibility
        fun messageRes() = messageRes
    }

    /** The one-off queue of exchange requests, as its badge shows it. */
    inner class ContactQueue {
        fun refresh() = refreshQueueBadge()
    }

    /** A stream of contacts that the screens also post to. */
    class ContactStream : MutableLiveData<ContactModel>() {
        fun post(contact: ContactModel) = fire(contact)
    }

    /** A collection whose every addition is also fired to [events]. */
    private class Firing<T>(private val events: MutableLiveData<T>) : ArrayList<T>() {
        override fun add(element: T) = super.add(element).also { events.fire(element) }
    }

    private val prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE)
    private val contact = MutableLiveData<ContactModel>()
    private val progress = MutableLiveData<ProgressState>()
    private val firestoreErrors = MutableLiveData<FirestoreError<*>>()
    private val firebaseErrors = MutableLiveData<FirebaseError<*>>()
    private val unknownErrors = MutableLiveData<Throwable>()
    private val errorMessages = MutableLiveData<Int>()
    private val infoMessages = MutableLiveData<Int>()
    private val shownCard = MutableLiveData<CardModel>()
    private val exchange = MutableLiveData<ExchangeContactParcel>()
    private val badge = MutableLiveData<ContactQueueBadge>()
    private val up = MutableLiveData<Unit>()
    private val deleteRequested = MutableLiveData<Unit>()
    private val invalid = MutableLiveData<Unit>()
    private val scanHidden = MutableLiveData<Unit>()
    private val feedback = MutableLiveData<Unit>()
    private val update = MutableLiveData<Unit>()
    private val location = MutableLiveData<Unit>()
    private val removedCards = MutableLiveData<String>()
    private val changedCards = MutableLiveData<CardModel>()
    private val search = MutableLiveData<String>()
    private val removedContacts = MutableLiveData<String>()
    private val deletedCards = Firing(removedCards)
    private val createdCards = Firing(changedCards)
    private val deletedContacts = Firing(removedContacts)
    private val queue = ContactQueue()
    private var activeContact: ContactModel? = null
    private var linkedCard: CardModel? = null
    private var scanShown = false
    private val installListener = InstallStateUpdatedListener {
        if (it.installStatus() == InstallStatus.DOWNLOADED) update.fire(Unit)
    }

    private val updatedCards = MutableLiveData<CardModel>()

    /** The updated cards: the swipe screen and its pages show them. */
    val cardUpdates: LiveData<CardModel> get() = updatedCards

    /** The contact to show, to the contact screens; the same stream under each screen's name. */
    val events: LiveData<ContactModel> get() = contact
    val contactEvents: LiveData<ContactModel> get() = contact
    val contactEvent: LiveData<ContactModel> get() = contact

    /** Contact changes made on one screen, to the others. */
    val contactUpdates = ContactStream()
    private val updatedContacts = Firing(contactUpdates)

    val searchEvents: LiveData<String> get() = search
    val searchQueryEvent: LiveData<String> get() = search

    /** The id of each contact deleted. */
    val contactDeletedEvents: LiveData<String> get() = removedContacts

    /** The card selected on the card screens; the share button shares it. */
    var card: CardModel? = null
        private set

    fun contactLiveData(): LiveData<ContactModel> = contact
    fun progressState(): LiveData<ProgressState> = progress
    fun firestoreError(): LiveData<FirestoreError<*>> = firestoreErrors
    fun firebaseError(): LiveData<FirebaseError<*>> = firebaseErrors
    fun unknownError(): LiveData<Throwable> = unknownErrors
    fun errorMessage(): LiveData<Int> = errorMessages
    fun infoMessage(): LiveData<Int> = infoMessages
    fun cardLiveData(): LiveData<CardModel> = shownCard
    fun exchangeContact(): LiveData<ExchangeContactParcel> = exchange
    fun queueBadge(): LiveData<ContactQueueBadge> = badge
    fun navigateUp(): LiveData<Unit> = up
    fun deleteContactRequested(): LiveData<Unit> = deleteRequested
    fun invalidContact(): LiveData<Unit> = invalid
    fun hideScan(): LiveData<Unit> = scanHidden
    fun likeFeedbackRequested(): LiveData<Unit> = feedback
    fun updateAvailable(): LiveData<Unit> = update
    fun locationPermissionRequested(): LiveData<Unit> = location
    fun cardRemovedEvents(): LiveData<String> = removedCards
    fun cardSelectedEvents(): LiveData<CardModel> = changedCards
    fun filterEvents(): LiveData<String> = search
    fun deletedCards(): MutableCollection<String> = deletedCards
    fun createdCards(): MutableCollection<CardModel> = createdCards
    fun deletedContacts(): MutableCollection<String> = deletedContacts
    fun updatedContacts(): MutableCollection<ContactModel> = updatedContacts
    fun contactQueue() = queue
    fun currentContact() = activeContact

    /**
     * Once the screen is up: hides the scan tab on a device without a camera, asks for the
     * location (for nearby sharing) until it was answered once, and looks for an app update.
     */
    fun attach(activity: Activity) {
        val hasCamera = activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        val locationGranted =
            ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        later {
            if (!hasCamera) scanHidden.fire(Unit)
            if (!locationGranted && !prefs.getBoolean(LOCATION_ANSWERED, false)) location.fire(Unit)
        }
        updates.registerListener(installListener)
        updates.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                updates.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, UPDATE_REQUEST_CODE)
            }
        }
    }

    /** An update downloaded while the app was away is offered on return. */
    fun resume() {
        updates.appUpdateInfo.addOnSuccessListener { if (it.installStatus() == InstallStatus.DOWNLOADED) update.fire(Unit) }
    }

    fun restartApp() {
        updates.completeUpdate()
    }

    override fun onCleared() = updates.unregisterListener(installListener)

    fun onPermissionResult() = prefs.edit().putBoolean(LOCATION_ANSWERED, true).apply()

    /**
     * A notification or a scan names a contact ("contactId"); a card link
     * (share?public_id=…&secret=…) opens the card: the account's own in the card screens, anyone
     * else's in the exchange screen.
     */
    fun handleIntent(intent: Intent, activity: Activity) {
        intent.getStringExtra(EXTRA_CONTACT_ID)?.let { id -> return showContact(id) {} }
        val publicId = (intent.data ?: return).getQueryParameter("public_id")
            ?: return later { invalid.fire(Unit) }
        val secret = intent.data?.getQueryParameter("secret")
        call({ exchanges.getSharedCard(publicId, secret) }, { invalid.fire(Unit) }) { shared ->
            if (shared.accountId == session.getUserId()) {
                call({ cards.getCards() }) { list -> list.find { it.publicId == publicId }?.let { linkedCard = it; shownCard.fire(it) } }
            } else {
                exchange.fire(ExchangeContactParcel(shared, secret, publicId, isSelf = false))
            }
        }
    }

    /** A contact just exchanged is shown, and the first one brings the like / feedback prompt. */
    fun viewContact(id: String) = showContact(id) {
        if (!prefs.getBoolean(FEEDBACK_ASKED, false)) {
            prefs.edit().putBoolean(FEEDBACK_ASKED, true).apply()
            feedback.fire(Unit)
        }
    }

    private fun showContact(id: String, then: () -> Unit) = call({ contacts.getContacts() }) { list ->
        list.find { it.id == id }?.let { contact.fire(it); then() } ?: errorMessages.fire(R.string.contact_not_found)
    }

    /** Opens the contacts tab at the list of all contacts. */
    fun openContactsList(activity: Activity) {
        activity.findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).selectedItemId = R.id.contactGroupsFragment
        navigate(activity, R.id.mainNavHostFragment, R.id.contactGroupsFragment, R.id.actionContactGroupsToContacts)
    }

    fun updateCard(card: CardModel) {
        changedCards.fire(card)
        updatedCards.fire(card)
    }

    fun refreshQueueBadge() = call({ exchanges.getExchangeRequests() }, blocking = false) {
        badge.value = ContactQueueBadge(if (it.isEmpty()) View.GONE else View.VISIBLE, it.size)
    }

    fun addCard(activity: Activity) = activity.startCardEdit(null)

    fun openContactListOptions(activity: Activity) =
        activity.startActivityForResult(Intent(activity, ContactListOptionsActivity::class.java), LIST_OPTIONS_REQUEST_CODE)

    fun editContact(activity: Activity) = activeContact?.let {
        activity.startActivityForResult(
            Intent(activity, ContactEditActivity::class.java).putExtra(ContactEditActivity.EXTRA_CONTACT_MODEL, it), CONTACT_EDIT_REQUEST_CODE
        )
    }

    fun requestDeleteContact() = deleteRequested.fire(Unit)

    fun deleteContact() = activeContact?.let { active ->
        call({ contacts.deleteContact(active.id) }) {
            removedContacts.fire(it)
            up.fire(Unit)
        }
    }

    /** Asks the contact's owner for their current card: taken at once, or pending their answer. */
    fun healContact() = activeContact?.let { active ->
        call({ contacts.healContact(active.id) }) {
            infoMessages.fire(if (it.status == 1) R.string.contact_healing_refreshed else R.string.contact_healing_requested)
        }
    }

    fun submitReview() = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.store_page_url))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        unknownErrors.fire(e)
    }

    /** Opens the swipe screen at the card a link showed, unless it is already showing it. */
    fun onCardShown(activity: Activity) {
        val controller = Navigation.findNavController(activity, R.id.mainNavHostFragment)
        val shown = linkedCard ?: return
        if (controller.currentDestination?.id != R.id.cardSwipeFragment) {
            controller.navigate(R.id.cardSwipeFragment, bundleOf("cardSwipeModel" to CardSwipeModel(listOf(shown.id), 0)))
        }
    }

    fun selectContact(contact: ContactModel) {
        activeContact = contact
    }

    fun setSelectedContact(contact: ContactModel) = selectContact(contact)

    fun setActiveContact(contact: ContactModel?) {
        activeContact = contact
    }

    fun onContactUpdated(contact: ContactModel) {
        if (activeContact?.id == contact.id) activeContact = contact
    }

    /** Opens the contact's details over the card screens. */
    fun showContactInCards(activity: Activity, contact: ContactModel) =
        Navigation.findNavController(activity, R.id.mainNavHostFragment)
            .navigate(R.id.contactSwipeFragment, bundleOf("contactSwipeModel" to ContactSwipeModel(listOf(contact.id), 0)))

    fun showContactInDetails(activity: Activity, contact: ContactModel) = showContactInCards(activity, contact)

    fun showContactInSwipe(activity: Activity, contact: ContactModel) = showContactInCards(activity, contact)

    fun setSelectedCard(card: CardModel?) {
        this.card = card
    }

    /** The card-actions dialog's own action: shares the card chosen there. */
    fun shareSelectedCard(activity: Activity) = share(activity as? FragmentActivity, card)

    fun share(activity: FragmentActivity?, card: CardModel?) {
        if (activity != null && card != null) activity.startActivityForResult(IdentityIntents.createIntent(activity, card), SHARE_REQUEST_CODE)
    }

    /** Whether the scan tab still has to load: only the first time it shows. */
    fun shouldLoad() = !scanShown

    fun markScanShown(shown: Boolean) {
        scanShown = shown
    }

    /** After the screen has started, so that its observers get it. */
    private fun later(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private fun <T> call(
        request: suspend () -> FirebaseCallResult<T>, onInvalidLink: () -> Unit = {}, blocking: Boolean = true, onSuccess: (T) -> Unit
    ) {
        if (blocking) progress.value = ProgressState(View.VISIBLE, R.string.progress_loading)
        viewModelScope.launch {
            val result = request()
            if (blocking) progress.value = ProgressState(View.GONE, 0)
            when {
                result is FirebaseSuccess -> onSuccess(result.value)
                result !is FirebaseError -> Unit
                result.value is InvalidShareLinkException -> onInvalidLink()
                else -> firebaseErrors.fire(result)
            }
        }
    }

    companion object {
        const val EXTRA_CONTACT_ID = "contactId"
        private const val SHARE_REQUEST_CODE = 1
        private const val CONTACT_EDIT_REQUEST_CODE = 3
        private const val LIST_OPTIONS_REQUEST_CODE = 4
        private const val UPDATE_REQUEST_CODE = 5
        private const val LOCATION_ANSWERED = "location_answered"
        private const val FEEDBACK_ASKED = "feedback_asked"
    }
}
