/*
 * OnboardingViewModel runs the onboarding flow. start seeds the form once, and then each screen
 * calls its on...Screen method, which records the current step and republishes the form and
 * whether Next is enabled. The name and phone handlers write into the same shared form and
 * recompute that state. A photo goes from onPhotoClick to a gallery or camera intent, then to
 * onPhotoSelected, which asks for a crop, and finally to onCropResult, which sets photoUri. next
 * checks the email, uploads the photo if needed, calls onboard and then fires either finish or
 * errors.
 */
package play.me.hihello.app.presentation.ui.onboarding

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Patterns
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch
import play.me.hihello.app.R
import play.me.hihello.app.data.models.Error
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.GeneralCallResult
import play.me.hihello.app.data.models.Success
import play.me.hihello.app.data.models.api.account.OnboardingRequestModel
import play.me.hihello.app.data.provider.SessionDataProvider
import play.me.hihello.app.data.repository.AccountRepository
import play.me.hihello.app.data.repository.ImageRepository
import play.me.hihello.app.helpers.livedata.Event
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.models.OnboardingUserModel
import play.me.hihello.app.presentation.ui.models.PhotoEditorModel

/**
 * The onboarding steps (name, title and company, photo, phone, email) fill one form; next() on the
 * last step creates the account's first card from it, exchanging with the card of the link that
 * onboarding began at, if any.
 */
class OnboardingViewModel(
    private val context: Context,
    private val session: SessionDataProvider,
    private val accountRepository: AccountRepository,
    private val imageRepository: ImageRepository
) : ViewModel() {

    /**
     * The form is mutable, and formUpdates publishes this same instance, so observers see later
     * edits without a new emission.
     */
    class OnboardingForm(var fullName: String = "", var title: String = "", var company: String = "", var phone: String = "", var email: String = "")

    private enum class Step { NAME, COMPANY, PHOTO, PHONE, EMAIL }

    /**
     * The form stays null until start runs, and while it is null most handlers do nothing and
     * isNextEnabled is false.
     */
    private var form: OnboardingForm? = null
    /**
     * The step changes only through show, and isNextEnabled reads it to choose the rule to apply.
     */
    private var step = Step.NAME
    /**
     * Its secret and public_id query parameters go with the onboarding request in next.
     */
    private var link: Uri? = null
    private val formUpdates = MutableLiveData<OnboardingForm>()
    private val nextEnabled = MutableLiveData<Boolean>()
    private val finishEvent = MutableLiveData<Unit>()
    private val progressVisibility = MutableLiveData<Int>()
    private val progressMessage = MutableLiveData<Int>()
    private val errors = MutableLiveData<Throwable>()
    private val hideKeyboardEvent = MutableLiveData<Unit>()
    private val invalidEmailEvent = MutableLiveData<Unit>()
    /**
     * Each camera capture writes to and overwrites this one fixed path.
     */
    private val cameraFile = File(context.cacheDir, "photos/camera.jpg")
    val photoUri = MutableLiveData<Uri>()
    /**
     * The Event wrappers let each intent or editor request be handled once, even after an observer
     * resubscribes.
     */
    val cameraIntent = MutableLiveData<Event<Intent>>()
    val galleryIntent = MutableLiveData<Event<Intent>>()
    val editorModel = MutableLiveData<Event<PhotoEditorModel>>()

    /** Begins with what is known of [user] and the link [activity] was opened with (once: not again on recreation). */
    fun start(activity: Activity, user: OnboardingUserModel?) {
        // The guard keeps user edits from being reset when the screen is recreated.
        if (form != null) return
        // For example, firstName "Ann" with a null lastName gives "Ann " and then "Ann" after
        // trim; if both are null, the name is "".
        form = OnboardingForm("${user?.firstName.orEmpty()} ${user?.lastName.orEmpty()}".trim(), email = session.getEmail().orEmpty())
        // An empty photo string is ignored, so the photo step starts with no photo.
        user?.photo?.takeIf { it.isNotEmpty() }?.let { photoUri.value = Uri.parse(it) }
        link = activity.intent.data
    }

    fun finishEvent(): LiveData<Unit> = finishEvent

    fun progressVisibility(): LiveData<Int> = progressVisibility

    fun progressMessage(): LiveData<Int> = progressMessage

    fun errors(): LiveData<Throwable> = errors

    fun hideKeyboardEvent(): LiveData<Unit> = hideKeyboardEvent

    fun invalidEmailEvent(): LiveData<Unit> = invalidEmailEvent

    fun nextEnabled(): LiveData<Boolean> = nextEnabled

    fun formUpdates(): LiveData<OnboardingForm> = formUpdates

    fun nameForm() = formUpdates()

    fun phoneForm() = formUpdates()

    fun emailData() = formUpdates()

    fun form() = form

    fun currentForm() = form

    /** Whether the step shown has what it needs to go on (each step can be skipped instead). */
    fun isNextEnabled(): Boolean = form?.let {
        // The photo step checks photoUri, not the form. With no form the result is null, and ==
        // true turns that into false.
        when (step) {
            Step.NAME -> it.fullName.isNotBlank()
            Step.COMPANY -> it.title.isNotBlank() || it.company.isNotBlank()
            Step.PHOTO -> photoUri.value != null
            Step.PHONE -> it.phone.isNotBlank()
            Step.EMAIL -> isEmailValid()
        }
    } == true

    /**
     * The email is trimmed before matching, so a blank email fails.
     */
    fun isEmailValid() = Patterns.EMAIL_ADDRESS.matcher(form?.email.orEmpty().trim()).matches()

    private fun show(step: Step) {
        this.step = step
        form?.let { formUpdates.value = it }
        // Republishing both values lets a newly shown screen fill its fields and its Next button
        // from the shared form.
        nextEnabled.value = isNextEnabled()
    }

    fun onNameScreenCreated(activity: FragmentActivity?) = show(Step.NAME)

    fun onCompanyScreenCreated(activity: FragmentActivity?) = show(Step.COMPANY)

    fun onPhotoScreenCreated(activity: FragmentActivity?) = show(Step.PHOTO)

    fun onPhoneScreenResumed(activity: FragmentActivity?) = show(Step.PHONE)

    fun onEmailScreenCreated(activity: FragmentActivity?) = show(Step.EMAIL)

    fun onNameChanged(name: String) {
        form?.fullName = name
        nextEnabled.value = isNextEnabled()
    }

    fun onPhoneChanged(phone: String) {
        form?.phone = phone
        nextEnabled.value = isNextEnabled()
    }

    /**
     * Unlike the name and phone handlers, setEmail does not recompute nextEnabled.
     */
    fun setEmail(email: String) {
        form?.email = email
    }

    /** Offers the camera (asking [fragment] for its permission first where needed) or the gallery. */
    fun onPhotoClick(activity: FragmentActivity?, fragment: Fragment) {
        activity ?: return
        val choices = arrayOf(activity.getString(R.string.onboarding_photo_camera), activity.getString(R.string.onboarding_photo_gallery))
        AlertDialog.Builder(activity).setItems(choices) { _, which ->
            when {
                // The index follows the order in choices: 1 is the gallery and 0 is the camera.
                which == 1 -> galleryIntent.value = Event(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"))
                ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> onCameraPermissionGranted()
                else -> fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
            }
        }.show()
    }

    fun onCameraPermissionGranted() {
        // The photos directory must exist before the camera app can write into it.
        cameraFile.parentFile?.mkdirs()
        // The authority must match the FileProvider that the app declares, or getUriForFile
        // throws.
        val output = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", cameraFile)
        // The write permission lets the camera app save into this app's file through the content
        // URI.
        cameraIntent.value = Event(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
    }

    fun onCameraResult() = onPhotoSelected(Uri.fromFile(cameraFile))

    /** Crops the picture to a square, into a new file (so no cached image of an older crop shows). */
    fun onPhotoSelected(uri: Uri?) {
        // The crop file is named with the current time and is created even when uri is null.
        val crop = File(context.cacheDir, "photos/photo_${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }
        uri?.let { editorModel.value = Event(PhotoEditorModel(it, Uri.fromFile(crop), 0, Bitmap.CompressFormat.JPEG)) }
    }

    fun onCropResult(uri: Uri?) {
        uri?.let { photoUri.value = it }
    }

    /**
     * A cleared photo makes uploadPhoto return an empty URL, so onboarding goes ahead with no
     * photo.
     */
    fun onSkip() {
        photoUri.value = null
    }

    /** Creates the first card; an email that was typed must be valid (skipping leaves it empty). */
    fun next() {
        val form = form ?: return
        // A blank email passes this check, and an invalid one stops next and fires
        // invalidEmailEvent.
        if (form.email.isNotBlank() && !isEmailValid()) return invalidEmailEvent.fire(Unit)
        hideKeyboardEvent.fire(Unit)
        progressMessage.value = R.string.onboarding_creating_card
        progressVisibility.value = View.VISIBLE
        // The work runs in viewModelScope, so it is cancelled if the ViewModel is cleared.
        viewModelScope.launch {
            val photo = uploadPhoto()
            // The name splits at the first whitespace into two parts at most: "Ann Marie Lee"
            // gives "Ann" and "Marie Lee", and "Ann" gives an empty last name.
            val names = form.fullName.trim().split(Regex("\\s+"), 2)
            // Onboarding runs only after a successful photo step. An empty phone is sent as null,
            // and without a link both secret and public_id are null.
            val result = if (photo is Success) accountRepository.onboard(OnboardingRequestModel(names[0], names.getOrElse(1) { "" },
                form.title.trim(), form.company.trim(), form.phone.trim().ifEmpty { null }, photo.value, form.email.trim(),
                link?.getQueryParameter("secret"), link?.getQueryParameter("public_id"))) else null
            // The progress view is hidden before either outcome is sent.
            progressVisibility.value = View.GONE
            // A photo error is reported first, an onboard result of type FirebaseError comes next,
            // and every other outcome fires finish.
            when {
                photo is Error -> errors.fire(photo.value)
                result is FirebaseError -> errors.fire(result.value)
                else -> finishEvent.fire(Unit)
            }
        }
    }

    /** The photo's URL: a picture taken or picked is uploaded first; a provider's photo is a URL already. */
    private suspend fun uploadPhoto(): GeneralCallResult<String> {
        // With no photo the URL is "".
        val uri = photoUri.value ?: return Success("")
        // A URI with an http or https scheme is used as it is, and any other URI, such as a
        // cropped file, is uploaded.
        return if (uri.scheme?.startsWith("http") == true) Success(uri.toString()) else imageRepository.upload(uri)
    }
}
