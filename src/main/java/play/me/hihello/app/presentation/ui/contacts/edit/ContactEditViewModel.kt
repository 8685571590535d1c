/*
 * Keeps one contact's edit session. init fixes the starting contact, each edit writes a new copy
 * into edited, and save or deleteContact sends it through the repository with progress and error
 * events. Two copies follow the screen: bound is the contact the rows were last drawn with, and
 * edited is the current one. show sets both and posts contact, so only the calls that go through
 * show redraw. The photo and logo pass through PhotoCapture, crop and upload before show puts them
 * on edited. Back and save compare edited with start to decide whether to prompt or to skip the
 * server.
 */
package play.me.hihello.app.presentation.ui.contacts.edit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.Error
import play.me.hihello.app.data.models.FirebaseCallResult
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.FirestoreError
import play.me.hihello.app.data.models.Success
import play.me.hihello.app.data.models.api.identity.CardDataModel
import play.me.hihello.app.data.repository.ContactRepository
import play.me.hihello.app.data.repository.ImageRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.helpers.viewmodel.CardEditPresenter
import play.me.hihello.app.helpers.viewmodel.PhotoCapture
import play.me.hihello.app.helpers.viewmodel.change
import play.me.hihello.app.helpers.viewmodel.labelOf
import play.me.hihello.app.presentation.ui.field.FieldType
import play.me.hihello.app.presentation.ui.models.FieldInputModel
import play.me.hihello.app.presentation.ui.models.FieldTypeModel
import play.me.hihello.app.presentation.ui.models.PhotoEditorModel
import play.me.hihello.app.presentation.ui.models.VideoModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel

/**
 * The contact edit screen: the contact as edited, saved to the server or deleted there. Typing
 * changes the contact without redrawing it; added and deleted fields, the photo, the logo and the
 * collapsed name redraw it. The field rows hand back the items they were drawn with.
 */
@Suppress("TooManyFunctions")
class ContactEditViewModel(
    private val context: Context,
    private val repository: ContactRepository,
    private val images: ImageRepository
) : ViewModel(), CardEditPresenter {

    override val fieldInput = MutableLiveData<FieldInputModel>()
    override val fieldValid = MutableLiveData<Boolean>()
    override val fieldAdded = MutableLiveData<Unit>()
    override val fieldTypeList = MutableLiveData<List<FieldTypeModel>>()

    /**
     * One-shot events for the fragment, each posted through fire; the private sources below reach
     * the screen only through the read-only getters.
     */
    val toastMessages = MutableLiveData<Int>()
    val progressVisibility = MutableLiveData(View.GONE)
    val firestoreErrors = MutableLiveData<FirestoreError<*>>()
    val exceptions = MutableLiveData<Throwable>()
    val deletedEvents = MutableLiveData<String>()
    val updatedEvents = MutableLiveData<ContactModel>()
    val deletePromptEvents = MutableLiveData<Unit>()
    val backPressedEvents = MutableLiveData<Unit>()
    val discardPromptEvents = MutableLiveData<Unit>()
    val photoEditorEvents = MutableLiveData<PhotoEditorModel>()

    private val contact = MutableLiveData<ContactModel>()
    private val photoRequest = MutableLiveData<Intent>()
    private val cameraRequest = MutableLiveData<Intent>()
    private val galleryRequest = MutableLiveData<Intent>()
    private val nameMissing = MutableLiveData<Unit>()
    private val video = MutableLiveData<VideoModel>()

    /**
     * The contact as first opened, null until init. It is the baseline for onBackPressed and save,
     * and its being set marks the screen as opened.
     */
    private var start: ContactModel? = null
    /**
     * Every change so far. It is lateinit, so an update arriving before init has had a non-null
     * model throws.
     */
    private lateinit var edited: ContactModel
    /**
     * The contact the rows were last drawn with. Row items handed back are entries of its lists,
     * so the updates find them there while writing into edited.
     */
    private lateinit var bound: ContactModel
    /**
     * Starts true, so show posts no video before the screen first resumes; onScreenResumed plays
     * it then.
     */
    private var paused = true
    /**
     * Set once the discard is confirmed, so the next back press gets through onBackPressed.
     */
    private var leaving = false
    private val photo = PhotoCapture(context)

    fun contactLiveData(): LiveData<ContactModel> = contact
    fun photoRequestEvents(): LiveData<Intent> = photoRequest
    fun cameraRequestEvents(): LiveData<Intent> = cameraRequest
    fun galleryRequestEvents(): LiveData<Intent> = galleryRequest
    fun nameMissingEvents(): LiveData<Unit> = nameMissing
    fun videoLiveData(): LiveData<VideoModel> = video

    /** Opens [model] once; a screen made again keeps the edits. */
    fun init(activity: Activity, model: ContactModel?) {
        // A second init, as when the screen is made again, keeps the edits; a null model leaves
        // the session unopened.
        if (start != null || model == null) return
        start = model
        show(model)
    }

    /** Redraws the screen with [model]: its rows are then drawn with its items. */
    private fun show(model: ContactModel) {
        // Both copies are reset at once, so row items drawn from model match bound again.
        edited = model
        bound = model
        contact.value = model
        // While paused, the video waits for onScreenResumed.
        if (!paused) playVideo()
    }

    private fun playVideo() {
        val uri = edited.avatar?.videoUri?.let(Uri::parse)
        // A contact without a video gets Uri.EMPTY and GONE, which hides the player.
        video.value = VideoModel(uri ?: Uri.EMPTY, if (uri == null) View.GONE else View.VISIBLE)
    }

    fun onScreenResumed() {
        paused = false
        // Before init, edited is unset and there is nothing to play.
        if (start != null) playVideo()
    }

    fun onScreenPaused() {
        paused = true
    }

    /** Back may leave when nothing changed or the discard was confirmed; else it asks first. */
    fun onBackPressed() = (leaving || start == null || edited == start).also { if (!it) discardPromptEvents.fire(Unit) }

    fun onDiscardConfirmed() {
        // leaving is set before the event fires, so the back press that the event leads to passes
        // onBackPressed.
        leaving = true
        backPressedEvents.fire(Unit)
    }

    /**
     * A null argument keeps that part, so the row passes only what changed. With first = "Ann" and
     * the rest null, only given changes; a blank string, unlike null, does replace a part. There
     * is no redraw.
     */
    fun updateName(prefix: String? = null, first: String? = null, middle: String? = null, last: String? = null, suffix: String? = null) {
        edited = edited.copy(name = edited.name.run {
            copy(prefix ?: this.prefix, first ?: given, middle ?: this.middle, last ?: family, suffix ?: this.suffix)
        })
    }

    /** The collapsed name shows the name parts as one. */
    fun onNameCollapsed() = show(edited.copy(displayName = edited.name.run {
        // Blank parts are dropped before joining. With prefix null, given "Ann", middle " " and
        // family "Lee", the result is "Ann Lee". show then redraws.
        listOf(prefix, given, middle, family, suffix).filterNot { it.isNullOrBlank() }.joinToString(" ")
    }))

    fun updateCompany(company: String? = null, title: String? = null) {
        // A null argument keeps the current company or title.
        edited = edited.copy(company = company ?: edited.company, title = title ?: edited.title)
    }

    fun updateHeadline(headline: String) {
        edited = edited.copy(headline = headline)
    }

    /** The row shows a number in one of its two forms as it gains or loses focus: that is no change. */
    fun updatePhone(item: ContactModel.Phone, text: String) {
        // A typed number is stored as both e164 and display. Text equal to either form of the
        // bound item is only the row switching forms on focus, so edited stays as it is.
        if (text != item.e164 && text != item.display) edited = edited.copy(phones = edited.phones.change(bound.phones, item) { it.copy(text, text) })
    }

    fun updatePhoneLabel(item: ContactModel.Phone, label: String) {
        edited = edited.copy(phones = edited.phones.change(bound.phones, item) {
            // The label goes through labelOf with the Phone label values. Unlike the email and
            // address labels below, it is stored without orEmpty, so it may stay null.
            it.copy(label = context.labelOf(label, CardDataModel.Details.Phone.Label.values().map { l -> l.value }))
        })
    }

    fun updateEmail(item: ContactModel.Email, text: String, label: String) {
        edited = edited.copy(emails = edited.emails.change(bound.emails, item) {
            // A new Email replaces the item, with both the text and the label taken from the row.
            ContactModel.Email(text, context.labelOf(label, CardDataModel.Details.Email.Label.values().map { l -> l.value }).orEmpty())
        })
    }

    fun updateAddress(item: ContactModel.Address, text: String, label: String) {
        edited = edited.copy(addresses = edited.addresses.change(bound.addresses, item) {
            ContactModel.Address(text, context.labelOf(label, CardDataModel.Details.Address.Label.values().map { l -> l.value }).orEmpty())
        })
    }

    fun updateUrl(item: ContactModel.Url, text: String) {
        // uri and text both take the typed text; copy keeps the Url's other value.
        edited = edited.copy(urls = edited.urls.change(bound.urls, item) { it.copy(uri = text, text = text) })
    }

    fun updateNote(item: ContactModel.Note, text: String) {
        edited = edited.copy(notes = edited.notes.change(bound.notes, item) { ContactModel.Note(text) })
    }

    /**
     * The item's kind is not known here, so all five lists get it. show then redraws, and bound
     * becomes the contact without the row.
     */
    fun deleteField(item: Any) = show(edited.run {
        copy(
            phones = phones.change(bound.phones, item) { null }, emails = emails.change(bound.emails, item) { null },
            addresses = addresses.change(bound.addresses, item) { null }, urls = urls.change(bound.urls, item) { null },
            notes = notes.change(bound.notes, item) { null }
        )
    })

    /**
     * New fields are appended and drawn through show. A phone gets the text in both forms and no
     * label, an email or address gets an empty label, and a url gets the chosen type's label.
     */
    override fun addField(type: FieldType, text: String) = show(edited.run {
        when (type.kind) {
            FieldType.Kind.PHONE -> copy(phones = phones + ContactModel.Phone(text, text, null))
            FieldType.Kind.EMAIL -> copy(emails = emails + ContactModel.Email(text, ""))
            FieldType.Kind.ADDRESS -> copy(addresses = addresses + ContactModel.Address(text, ""))
            FieldType.Kind.URL -> copy(urls = urls + ContactModel.Url(text, text, type.label))
            FieldType.Kind.NOTE -> copy(notes = notes + ContactModel.Note(text))
        }
    })



    /** A photo from the gallery or the camera; the camera needs its permission first. */
    fun onPhotoClicked(activity: FragmentActivity?, fragment: Fragment) {
        // When the camera is already allowed, PhotoCapture's chooser intent is posted. Otherwise
        // the fragment asks for the permission with request code 1; with a null activity nothing
        // happens.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            photoRequest.fire(photo.chooserIntent())
        } else if (activity != null) {
            fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    /** The camera just allowed takes the photo. */
    fun onCameraPermissionGranted() = cameraRequest.fire(photo.captureIntent())

    /**
     * Any image type; used to pick the logo.
     */
    private fun galleryIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")


    /** A picked picture, or none when the camera took it. */
    fun onPhotoPicked(uri: Uri?) = (uri ?: photo.captureUri)?.let(::startCrop)

    /**
     * Crops the picture PhotoCapture wrote to captureUri; nothing happens when it holds none.
     */
    fun onCameraResult() = photo.captureUri?.let(::startCrop)

    fun onPhotoUriSelected(uri: Uri) = startCrop(uri)

    /**
     * The crop screen gets the picture together with the contact's color.
     */
    private fun startCrop(uri: Uri) = photoEditorEvents.fire(
        photo.crop(uri, edited.color)
    )

    /** The square photo goes up to the server and onto the contact. */
    fun onCropResult(uri: Uri?) = if (uri == null) toastMessages.fire(R.string.photo_editor_general_error) else upload(uri) {
        // A null uri shows a general error. Otherwise the uploaded url becomes the avatar, and
        // show redraws.
        show(edited.copy(avatar = ContactModel.Avatar(it)))
    }

    /**
     * activity is used only as a null check before posting the gallery intent.
     */
    fun pickLogoFromGallery(activity: FragmentActivity?) = activity?.let { galleryRequest.fire(galleryIntent()) }

    /** The logo picked from the gallery. */
    fun onPhotoFromGallery(uri: Uri?) = uri?.let { upload(it) { url -> show(edited.copy(logo = ContactModel.Logo(url))) } }

    /**
     * A null uri removes the logo. Otherwise the uri's string is stored as the logo, with no
     * upload.
     */
    fun onLogoUriChanged(uri: Uri?) = show(edited.copy(logo = uri?.let { ContactModel.Logo(it.toString()) }))

    /**
     * Progress shows during the upload. Success hands the url to onDone, an Error goes to
     * exceptions, and any other result only hides the progress.
     */
    private fun upload(uri: Uri, onDone: (String) -> Unit) = viewModelScope.launch {
        progressVisibility.value = View.VISIBLE
        val result = images.upload(uri)
        if (result is Success) onDone(result.value) else (result as? Error)?.let { exceptions.fire(it.value) }
        progressVisibility.value = View.GONE
    }

    /** Saves the contact, which needs a name; a contact left as it was just closes. */
    fun save() = when {
        // Only the given and family names count, so a contact with just a prefix or middle name
        // still lacks a name.
        edited.name.run { listOf(given, family) }.all { it.isNullOrBlank() } -> {
            toastMessages.fire(R.string.edit_contact_name_missing)
            nameMissing.fire(Unit)
        }
        // Data class equality with the starting contact: nothing changed, so the screen closes
        // with the contact and makes no server call.
        edited == start -> updatedEvents.fire(edited)
        else -> call({ repository.updateContact(edited) }) { updatedEvents.fire(it) }
    }

    fun onContactOptionsSelected() = deletePromptEvents.fire(Unit)

    fun deleteContact() = call({ repository.deleteContact(edited.id) }) { deletedEvents.fire(it) }

    /**
     * Shared by save and delete. Progress shows while request runs. A FirebaseSuccess hands its
     * value to onDone, a FirebaseError's value goes to exceptions, and any other result just ends
     * the progress.
     */
    private fun <T> call(request: suspend () -> FirebaseCallResult<T>, onDone: (T) -> Unit) {
        viewModelScope.launch {
            progressVisibility.value = View.VISIBLE
            val result = request()
            if (result is FirebaseSuccess) onDone(result.value) else (result as? FirebaseError)?.let { exceptions.fire(it.value) }
            progressVisibility.value = View.GONE
        }
    }
}
