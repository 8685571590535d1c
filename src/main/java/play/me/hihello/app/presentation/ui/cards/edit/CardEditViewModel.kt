/*
 * Keeps the edit screen's card as three snapshots: start, as opened, compared on back and save;
 * edited, the working copy; and bound, the card the rows were last drawn with. Text changes
 * replace edited silently. show replaces it and also publishes the card, its colour palette and,
 * while resumed, its video. Field edits and deletes find the row's item by identity in bound's
 * list and apply to the same index in edited. Photo, logo, save and delete run in viewModelScope
 * with progress shown around each request.
 */
package play.me.hihello.app.presentation.ui.cards.edit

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
import play.me.hihello.app.data.models.Success
import play.me.hihello.app.data.models.api.identity.CardDataModel
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.data.repository.ImageRepository
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.helpers.ui.ColorModel
import play.me.hihello.app.helpers.viewmodel.CardEditPresenter
import play.me.hihello.app.helpers.viewmodel.PhotoCapture
import play.me.hihello.app.helpers.viewmodel.change
import play.me.hihello.app.helpers.viewmodel.labelOf
import play.me.hihello.app.presentation.ui.field.FieldType
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.models.FieldInputModel
import play.me.hihello.app.presentation.ui.models.FieldTypeModel
import play.me.hihello.app.presentation.ui.models.PhotoEditorModel
import play.me.hihello.app.presentation.ui.models.VideoModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel

/** Opens the card edit screen for [card], or to make a new card when it is null. */
fun Activity.startCardEdit(card: CardModel?) =
    startActivityForResult(Intent(this, CardEditActivity::class.java).putExtra("extra:card_model", card), MainActivity.CARD_EDIT_REQUEST_CODE)

/**
 * The card edit screen: the card as edited, saved to the server (made in create mode), or deleted.
 * Typing changes the card without redrawing it; added, deleted and recoloured parts redraw it.
 * The field rows hand back the items they were drawn with, which name their place in the card.
 */
@Suppress("TooManyFunctions")
class CardEditViewModel(
    private val context: Context,
    private val repository: CardRepository,
    private val images: ImageRepository
) : ViewModel(), CardEditPresenter {

    // These four back the field type chooser and input screens through CardEditPresenter.
    override val fieldInput = MutableLiveData<FieldInputModel>()
    override val fieldValid = MutableLiveData<Boolean>()
    override val fieldAdded = MutableLiveData<Unit>()
    override val fieldTypeList = MutableLiveData<List<FieldTypeModel>>()

    // Posted only by show. Text edits change edited without posting, so the rows are not redrawn
    // while typing.
    private val card = MutableLiveData<CardModel>()
    private val colors = MutableLiveData<List<ColorModel>>()
    private val video = MutableLiveData<VideoModel>()
    private val toast = MutableLiveData<Int>()
    private val progress = MutableLiveData<Int>()
    private val errors = MutableLiveData<Exception>()
    // Carries whatever value the delete request returns on success.
    private val deleted = MutableLiveData<String>()
    private val updated = MutableLiveData<CardModel>()
    private val created = MutableLiveData<CardModel>()
    private val deleteConfirm = MutableLiveData<Unit>()
    private val back = MutableLiveData<Unit>()
    private val discard = MutableLiveData<Unit>()
    private val finish = MutableLiveData<Unit>()
    private val crop = MutableLiveData<PhotoEditorModel>()
    private val photoChooser = MutableLiveData<Intent>()
    private val photoCapture = MutableLiveData<Intent>()
    private val editedPhoto = MutableLiveData<Intent>()

    // Null until onCreateActivity. After that it is the card opened, or in create mode the blank
    // card below.
    private var start: CardModel? = null
    // The blank card for create mode: empty strings, zeros, a default name and empty lists.
    private var edited = CardModel("", "", "", false, null, null, 0, 0, CardModel.UsersName(), null, null, "", "", "", listOf(), listOf(), listOf(), listOf(), listOf())
    // Starts as the blank card, whose lists are empty. Until setCard is called, field edits and
    // deletes find no index and change nothing.
    private var bound = edited
    // Starts true, so no video is published before resumeScreen.
    private var paused = true
    // One instance for the view model's life, so captureUri survives from the capture intent to
    // its result.
    private val photo = PhotoCapture(context)

    /** No card was given: a new one is made on save. */
    var isCreateMode = true
        private set

    fun toastMessageRes(): LiveData<Int> = toast
    fun progressVisibility(): LiveData<Int> = progress
    fun errors(): LiveData<Exception> = errors
    fun deleteEvent(): LiveData<String> = deleted
    fun updateEvent(): LiveData<CardModel> = updated
    fun createEvent(): LiveData<CardModel> = created
    fun deleteConfirmEvent(): LiveData<Unit> = deleteConfirm
    fun backEvent(): LiveData<Unit> = back
    fun discardEvent(): LiveData<Unit> = discard
    fun finishEvent(): LiveData<Unit> = finish
    fun startCropEvent(): LiveData<PhotoEditorModel> = crop
    fun photoChooserRequests(): LiveData<Intent> = photoChooser
    fun photoCaptureRequests(): LiveData<Intent> = photoCapture
    fun editedPhotoRequests(): LiveData<Intent> = editedPhoto
    fun errorEvents(): LiveData<Unit> = fieldAdded
    fun videoLiveData(): LiveData<VideoModel> = video
    fun cardLiveData(): LiveData<CardModel> = card
    fun colorsLiveData(): LiveData<List<ColorModel>> = colors

    /** Opens [card] (null: a new card) once; a screen made again keeps the edits. */
    fun onCreateActivity(activity: Activity, card: CardModel?) {
        // Runs once per view model. When the screen is made again, start is set and the edits
        // stay.
        if (start != null) return
        isCreateMode = card == null
        // In create mode, start is the very blank instance in edited, so an untouched new card
        // equals start.
        start = card ?: edited
        show(start!!)
    }

    private fun show(card: CardModel) {
        // Every redraw also replaces the working copy, so what is drawn is what is saved.
        edited = card
        this.card.value = card
        colors.value = ColorModel.palette(card.color)
        // While paused, the video waits for resumeScreen.
        if (!paused) playVideo()
    }

    private fun playVideo() {
        val uri = edited.avatar?.videoUri?.let(Uri::parse)
        // No video uri gives Uri.EMPTY and GONE, hiding the player.
        video.value = VideoModel(uri ?: Uri.EMPTY, if (uri == null) View.GONE else View.VISIBLE)
    }

    /** The card the rows were just drawn with. */
    fun setCard(card: CardModel) {
        // Must be called after each redraw with the card drawn. Field edits and deletes take their
        // index from bound's lists, and a stale bound sends them to the wrong row or to none.
        bound = card
    }

    fun resumeScreen() {
        // Cleared before playVideo, so later show calls also play.
        paused = false
        playVideo()
    }

    fun pauseScreen() {
        paused = true
    }

    /** Leaving asks first when anything changed. */
    fun onBackRequested() = if (edited != start) discard.fire(Unit) else back.fire(Unit)

    fun updateIdentityName(name: String) {
        // Not redrawn: the text box already shows what was typed.
        edited = edited.copy(identityName = name)
    }

    fun updateName(prefix: String? = null, given: String? = null, middle: String? = null, family: String? = null, suffix: String? = null) {
        edited = edited.copy(usersName = edited.usersName.run {
            // A null argument keeps that part and an empty string clears it, so callers pass only
            // the part that changed.
            copy(prefix ?: this.prefix, given ?: this.given, middle ?: this.middle, family ?: this.family, suffix ?: this.suffix)
        })
    }

    /** The collapsed name shows the name parts as one. */
    fun onNameFieldsCollapsed() = show(edited.copy(displayName = edited.usersName.run {
        // Blank parts are dropped and the rest joined by spaces. For example, prefix "Dr", given
        // "Ada", middle null, family "Lovelace" and suffix " " give "Dr Ada Lovelace".
        listOf(prefix, given, middle, family, suffix).filterNot { it.isNullOrBlank() }.joinToString(" ")
    }))

    fun updateCompany(company: String? = null, title: String? = null) {
        // As with the name, null keeps the old value.
        edited = edited.copy(company = company ?: edited.company, title = title ?: edited.title)
    }

    fun updateHeadline(headline: String) {
        edited = edited.copy(headline = headline)
    }

    // Redraws with the new colour's palette. Crops started after this use the new colour too.
    fun selectColor(color: Int) = show(edited.copy(color = color))

    /** The row shows a number in one of its two forms as it gains or loses focus: that is no change. */
    fun updateFieldText(item: CardModel.Phone, text: String) {
        // If the text equals either the phone's e164 or its display form, it only reflects a focus
        // change and is ignored. Any other text fills both of the phone's first two values, as
        // addField does, so a typed number is stored the same way in both.
        if (text != item.e164 && text != item.display) edited = edited.copy(phones = edited.phones.change(bound.phones, item) { it.copy(text, text) })
    }

    fun updateFieldLabel(item: CardModel.Phone, label: String) {
        edited = edited.copy(phones = edited.phones.change(bound.phones, item) {
            // The spinner gives the label's shown name, which labelOf maps back to its value. A
            // name with no match, such as "no label", stores null.
            it.copy(label = context.labelOf(label, CardDataModel.Details.Phone.Label.values().map { l -> l.value }))
        })
    }

    fun updateFieldText(item: CardModel.Email, text: String, label: String) {
        edited = edited.copy(emails = edited.emails.change(bound.emails, item) {
            // A new Email is built from the text and the label. A label with no match stores null.
            CardModel.Email(text, context.labelOf(label, CardDataModel.Details.Email.Label.values().map { l -> l.value }))
        })
    }

    fun updateFieldText(item: CardModel.Address, text: String, label: String) {
        edited = edited.copy(addresses = edited.addresses.change(bound.addresses, item) {
            // Unlike the other fields, an address with no matching label stores an empty string
            // instead of null.
            CardModel.Address(text, context.labelOf(label, CardDataModel.Details.Address.Label.values().map { l -> l.value }).orEmpty())
        })
    }

    fun updateFieldText(item: CardModel.Url, text: String) {
        // The typed text becomes both uri and text. The url's label is kept.
        edited = edited.copy(urls = edited.urls.change(bound.urls, item) { it.copy(uri = text, text = text) })
    }

    fun updateFieldText(item: CardModel.Note, text: String) {
        edited = edited.copy(notes = edited.notes.change(bound.notes, item) { CardModel.Note(text) })
    }

    // The item is looked up by instance in every list. Only the list that drew it changes; the
    // others return unchanged, because change finds no index there.
    fun deleteField(item: Any) = show(edited.run {
        copy(
            phones = phones.change(bound.phones, item) { null }, emails = emails.change(bound.emails, item) { null },
            addresses = addresses.change(bound.addresses, item) { null }, urls = urls.change(bound.urls, item) { null },
            notes = notes.change(bound.notes, item) { null }
        )
    })

    // Adding redraws the card, so the new row is drawn and bound picks it up through setCard.
    override fun addField(type: FieldType, text: String) = show(edited.run {
        when (type.kind) {
            // New phones, emails and addresses start with no label (null, or an empty string for
            // addresses).
            FieldType.Kind.PHONE -> copy(phones = phones + CardModel.Phone(text, text, null))
            FieldType.Kind.EMAIL -> copy(emails = emails + CardModel.Email(text, null))
            FieldType.Kind.ADDRESS -> copy(addresses = addresses + CardModel.Address(text, ""))
            // Only URLs take their label from the chosen field type.
            FieldType.Kind.URL -> copy(urls = urls + CardModel.Url(text, text, type.label))
            FieldType.Kind.NOTE -> copy(notes = notes + CardModel.Note(text))
        }
    })



    /** A photo from the gallery or the camera; the camera needs its permission first. */
    fun changeIdentityPhoto(activity: FragmentActivity?, fragment: Fragment) {
        // With the camera allowed, the chooser offers the gallery plus the camera. Without it,
        // only the permission is asked for, and nothing opens while the activity is null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // chooserIntent also makes a new capture file and sets captureUri to it.
            photoChooser.fire(photo.chooserIntent())
        } else if (activity != null) {
            fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), CardEditFragment.CAMERA_ACCESS_REQUEST_CODE)
        }
    }

    /** The camera just allowed takes the photo. */
    fun onCameraPermissionGranted() = photoCapture.fire(photo.captureIntent())


    /** A picked picture, or none when the camera took it. */
    fun onImagePicked(uri: Uri?) = (uri ?: photo.captureUri)?.let(::startCrop)

    // Crops the last capture file. Nothing happens if no capture intent was made.
    fun onCaptureDone() = photo.captureUri?.let(::startCrop)

    fun onEditedImagePicked(uri: Uri?) = uri?.let(::startCrop)

    // The crop writes to a new cache file and takes the card's current colour.
    private fun startCrop(uri: Uri) = crop.fire(
        photo.crop(uri, edited.color)
    )

    /** The square photo goes up to the server and onto the card. */
    fun onCropFinished(uri: Uri?) = if (uri == null) toast.fire(R.string.photo_editor_general_error) else upload(uri) {
        // The uploaded image's returned string becomes the new avatar, and the card redraws.
        show(edited.copy(avatar = CardModel.Avatar(it)))
    }

    // The result comes back to the activity under LOGO_REQUEST_CODE.
    fun pickLogo(activity: FragmentActivity?) =
        activity?.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), LOGO_REQUEST_CODE)

    fun onGalleryImagePicked(uri: Uri) = upload(uri) { setLogoUri(it) }

    // A null uri removes the logo.
    fun setLogoUri(uri: String?) = show(edited.copy(logo = uri?.let { CardModel.Logo(it) }))

    // The progress view shows for the whole upload. onDone runs before it hides. A result that is
    // neither Success nor Error only hides it.
    private fun upload(uri: Uri, onDone: (String) -> Unit) = viewModelScope.launch {
        progress.value = View.VISIBLE
        val result = images.upload(uri)
        if (result is Success) onDone(result.value) else (result as? Error)?.let { errors.fire(it.value) }
        progress.value = View.GONE
    }

    /** Makes the card in create mode, else saves it; a card left as it was just closes. */
    fun onSaveClicked() = when {
        // In create mode the card is always sent, even when untouched.
        isCreateMode -> save({ repository.addCard(edited) }) { created.fire(it) }
        // Compared with ==, so edits that were undone count as no change and close without a
        // request.
        edited == start -> finish.fire(Unit)
        else -> save({ repository.updateCard(edited) }) { updated.fire(it) }
    }

    fun onOptionsMenuItemClicked() = deleteConfirm.fire(Unit)

    // Deletes by the working copy's id. Success fires deleted with the request's value.
    fun deleteIdentity() = save({ repository.deleteCard(edited.id) }) { deleted.fire(it) }

    // Same flow as upload, but for the card requests' result type: progress shown, onDone on
    // success, errors on failure, then progress hidden.
    private fun <T> save(request: suspend () -> FirebaseCallResult<T>, onDone: (T) -> Unit) = viewModelScope.launch {
        progress.value = View.VISIBLE
        val result = request()
        if (result is FirebaseSuccess) onDone(result.value) else (result as? FirebaseError)?.let { errors.fire(it.value) }
        progress.value = View.GONE
    }

    companion object {
        /**
         * The activity tells logo results apart from its other results by this code.
         */
        const val LOGO_REQUEST_CODE = 3
    }
}
