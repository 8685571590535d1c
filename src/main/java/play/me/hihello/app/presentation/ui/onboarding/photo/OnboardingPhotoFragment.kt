/*
 * Onboarding screen for choosing a profile photo from the gallery or camera and cropping it
 * square. The host OnboardingActivity's view model drives the flow: a photo tap goes to the view
 * model, which emits camera or gallery intents that this fragment launches. Results come back
 * through onActivityResult and are handed to the view model, which emits an editor model that
 * starts the crop. The cropped result then arrives as a new photoUri that is rendered into the
 * image view. Camera permission results are forwarded the same way, and a permanent denial offers
 * a shortcut to the app's settings page.
 */
package play.me.hihello.app.presentation.ui.onboarding.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.yalantis.ucrop.UCrop
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.models.PhotoEditorModel
import play.me.hihello.app.presentation.ui.onboarding.OnboardingActivity
import play.me.hihello.app.helpers.core.accentColorRes
import play.me.hihello.app.helpers.ui.navigate
import play.me.hihello.app.helpers.core.primaryColorRes
import play.me.hihello.app.helpers.activity.showError
import play.me.hihello.app.helpers.livedata.observeData
import play.me.hihello.app.helpers.livedata.observeEvent

class OnboardingPhotoFragment : BaseFragment(R.layout.fragment_onboard_photo) {

    /**
     * Casts the host to OnboardingActivity, so any other host throws ClassCastException. Kotlin's
     * lazy keeps the first result, including null if no activity was attached at first access, for
     * the fragment's lifetime.
     */
    private val viewModelLazy by lazy { activity?.run { (this as OnboardingActivity).viewModel } }
    private val viewModel get() = viewModelLazy

    private fun navigateToPhone() {
        navigate(
            R.id.onboardingNavHostFragment,
            R.id.onboardingPhotoFragment,
            R.id.actionPhotoToPhone)
    }

    /**
     * Opens the system details page for this app's package, where the user can grant the camera
     * permission by hand.
     */
    private fun openAppSettings() {
        Intent().run {
            action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            data = Uri.fromParts("package", activity?.packageName, null)
            startActivity(this)
        }
    }

    /**
     * Works on views in the activity's layout, not the fragment's, so that layout must contain
     * both ids. The third progress drawable marks this step.
     */
    private fun showTopBar() {
        activity?.run {
            findViewById<ConstraintLayout>(R.id.onboardingTopBar).run { visibility = View.VISIBLE }
            findViewById<ImageView>(R.id.onboardingProgress).setImageResource(R.drawable.ic_progress_3)
        }
    }

    private fun setupClickListeners() {
        // The skip button belongs to the activity's top bar, so a missing view is tolerated
        // through the safe call, unlike the fragment's own views below.
        activity?.findViewById<TextView>(R.id.btnOnboardingSkip)?.setOnClickListener { skipOnboarding() }
        requireView().findViewById<Button>(R.id.btnPhotoNext).setOnClickListener { navigateToPhone() }
        requireView().findViewById<ImageView>(R.id.imgPhoto).setOnClickListener {
            viewModel?.onPhotoClick(activity, this)
        }
    }

    private fun showCameraPermissionDialog() {
        activity?.run {
            AlertDialog.Builder(this)
                .setMessage(R.string.onboarding_enable_camera_in_settings)
                .setPositiveButton(R.string.dismiss_open) { _, _ -> openAppSettings() }
                .setNegativeButton(R.string.dismiss_cancel, NoOpClickListener)
                .create()
                .show()
        }
    }

    /**
     * The view model is told of the skip before navigation, so it can record that state before the
     * screen is left.
     */
    private fun skipOnboarding() {
        viewModel?.onSkip()
        navigateToPhone()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK and UCrop.RESULT_ERROR are handled, so cancelled pickers and camera runs
        // change nothing.
        when (resultCode) {
            Activity.RESULT_OK -> when (requestCode) {
                REQUEST_CODE_GALLERY -> viewModel?.onPhotoSelected(data?.data)
                REQUEST_CODE_CAMERA -> viewModel?.onCameraResult()
                // A null result intent is replaced with an empty one, so UCrop.getOutput never
                // receives null.
                UCrop.REQUEST_CROP -> viewModel?.onCropResult(UCrop.getOutput(data ?: Intent()))
                else -> return
            }
            // UCrop reports a failed crop through the result code of the crop request
            UCrop.RESULT_ERROR -> if (requestCode == UCrop.REQUEST_CROP) {
                activity?.run { showError(R.string.photo_editor_general_error) }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        // Only request code 1 is handled. The first grant entry decides the outcome.
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty()) {
                    when {
                        grantResults[0] == PackageManager.PERMISSION_GRANTED -> {
                            viewModel?.onCameraPermissionGranted()
                        }
                        // A denial with no rationale to show is treated as permanent, so the user
                        // is sent toward settings instead of being asked again.
                        grantResults[0] == PackageManager.PERMISSION_DENIED
                            && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> {
                            showCameraPermissionDialog()
                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupClickListeners()
        showTopBar()
        // Runs after the listeners and top bar are set, so the view model's first emissions find a
        // ready screen.
        viewModel?.onPhotoScreenCreated(activity)
    }

    override fun observeViewModel() {
        viewModel?.photoUri?.observeData(this, { loadPhoto(it) })
        viewModel?.cameraIntent?.observeEvent(this, { launchCamera(it) })
        viewModel?.galleryIntent?.observeEvent(this, { launchGalleryPicker(it) })
        viewModel?.editorModel?.observeEvent(this, { startCrop(it) })
    }

    private fun launchGalleryPicker(intent: Intent) {
        startActivityForResult(intent, REQUEST_CODE_GALLERY)
    }

    private fun launchCamera(intent: Intent) {
        startActivityForResult(intent, REQUEST_CODE_CAMERA)
    }

    private fun loadPhoto(photo: Uri) {
        // Falls back to disabled when no view model is available.
        requireView().findViewById<Button>(R.id.btnPhotoNext).isEnabled = viewModel?.isNextEnabled() ?: false

        val radius = resources.getDimensionPixelSize(R.dimen.onboarding_profile_photo_corners)
        // The image is centre-cropped before the corners are rounded, so the rounding follows the
        // image view's bounds. The placeholder shows while loading.
        Glide.with(this)
            .load(photo)
            .transform(CenterCrop(), RoundedCorners(radius))
            .apply(RequestOptions().placeholder(R.drawable.ic_onboarding_placeholder))
            .into(requireView().findViewById<ImageView>(R.id.imgPhoto))
    }

    /**
     * Toolbar and accent colours come from the card colour, and the 1:1 ratio forces a square
     * crop. Starting with this fragment routes the result to onActivityResult under
     * UCrop.REQUEST_CROP.
     */
    private fun startCrop(photoEditorModel: PhotoEditorModel) {
        context?.run {
            val accent = ContextCompat.getColor(this, accentColorRes(photoEditorModel.cardColor))
            UCrop.Options().apply {
                setToolbarColor(ContextCompat.getColor(this@run, primaryColorRes(photoEditorModel.cardColor)))
                setActiveWidgetColor(accent)
                setActiveControlsWidgetColor(Color.WHITE)
                setToolbarWidgetColor(Color.WHITE)
                setStatusBarColor(accent)
            }.let {
                UCrop.of(photoEditorModel.sourceUri, photoEditorModel.destUri)
                    .withOptions(it)
                    .withAspectRatio(1F, 1F)
                    .start(this@run, this@OnboardingPhotoFragment)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * These codes tell gallery and camera results apart in onActivityResult, while crops use
         * UCrop's own request code.
         */
        const val REQUEST_CODE_GALLERY = 1
        const val REQUEST_CODE_CAMERA = 2
    }
}
