/*
 * Hosts contact editing: a toolbar and a nav host of fragments, driven by a ContactEditViewModel.
 * User actions are forwarded to the view model: save, the options popup, back presses, and the
 * results of photo, camera, gallery and crop activities. The activity reacts to the view model's
 * event streams by showing toasts, progress, error dialogs and confirmation prompts, by launching
 * the uCrop editor, or by finishing with a result. In onCreate the toolbar and destination
 * listener are set up first, and observers are bound before viewModel.init is called.
 */
package play.me.hihello.app.presentation.ui.contacts.edit

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.findNavController
import com.yalantis.ucrop.UCrop
import play.me.hihello.app.helpers.activity.ActivityUtils
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.helpers.activity.ErrorDialogs
import play.me.hihello.app.helpers.livedata.observeChanges
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BlockingProgressView
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.models.PhotoEditorModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel

class ContactEditActivity : AppCompatActivity() {
    /**
     * Resolved through Koin's viewModel delegate, so it is created lazily and the same instance
     * outlives configuration changes of this activity.
     */
    val viewModel: ContactEditViewModel by viewModel()

    /**
     * On every navigation change the app bar is re-expanded with animation. The options menu is
     * invalidated so that onCreateOptionsMenu runs again for the new destination.
     */
    private val destinationListener = object : NavController.OnDestinationChangedListener {
        override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
            findViewById<HelloAppBarLayout>(R.id.editAppBarContainer).setExpanded(true, true)
            invalidateOptionsMenu()
        }
    }

    /**
     * Tells the caller which extra comes with the result: UPDATED carries
     * EXTRA_CONTACT_EDIT_CONTACT_MODEL, and DELETED carries EXTRA_CONTACT_EDIT_IDENTITY_ID.
     */
    enum class EditResult {
        DELETED, UPDATED
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // UCrop.getOutput needs a non-null Intent, so an empty one stands in when the crop
        // activity returns no data.
        val safeData = data ?: Intent()
        when (requestCode) {
            PHOTO_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Here and for the gallery branch, the Uri is passed on even when it is null.
                    viewModel.onPhotoPicked(data?.data)
                }
            }
            CAMERA_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                viewModel.onCameraResult()
            }
            GALLERY_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                viewModel.onPhotoFromGallery(data?.data)
            }
            CAMERA_REQUEST_CODE_L -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Unlike the other pick branches, this one calls the view model only when a
                    // Uri came back.
                    data?.data?.run { viewModel.onPhotoUriSelected(this) }
                }
            }
            PHOTO_EDITOR_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the cropped image's Uri is read from the result Intent. A crop
                // error shows a message, and a cancelled crop does nothing.
                viewModel.onCropResult(UCrop.getOutput(safeData))
            } else if (resultCode == UCrop.RESULT_ERROR) {
                ActivityUtils.showMessage(this, R.string.photo_editor_general_error)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_edit)
        setupToolbar()
        bindViewModel()
        // The contact comes from the launching Intent and is null if EXTRA_CONTACT_MODEL was not
        // set.
        viewModel.init(this, intent.getParcelableExtra<ContactModel>(EXTRA_CONTACT_MODEL))
    }

    /**
     * On the edit destination the view model decides: true lets the activity go back, and false
     * swallows the press.
     */
    override fun onBackPressed() {
        // Only the edit screen asks before leaving; the field screens go back to it.
        if (findNavController(R.id.editNavHostFragment).currentDestination?.id != R.id.editFragment || viewModel.onBackPressed()) super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Because the destination listener invalidates the menu, this runs on each navigation, and
        // the save and options actions exist only on editFragment.
        val dest = findNavController(R.id.editNavHostFragment).currentDestination
        if (dest?.id == R.id.editFragment) {
            menuInflater.inflate(R.menu.card_edit_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Detaching here, before the fragments are torn down, stops the nav controller from calling
        // back into a destroyed activity.
        findNavController(R.id.editNavHostFragment).removeOnDestinationChangedListener(destinationListener)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The popup is anchored to the toolbar's options action view.
            R.id.action_edit_options -> showOptionsMenu(findViewById(R.id.action_edit_options))
            R.id.action_edit_save -> viewModel.save()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun bindViewModel() {
        // Each stream maps to one UI reaction. Only deletedEvents and updatedEvents end the
        // activity.
        viewModel.toastMessages.observeChanges(this) { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
        viewModel.progressVisibility.observeChanges(this) { visibility ->
            findViewById<BlockingProgressView>(R.id.editProgress).setVisibility(visibility)
        }
        viewModel.firestoreErrors.observeChanges(this) { firestoreError -> ErrorDialogs.show(this, firestoreError.value) }
        viewModel.exceptions.observeChanges(this) { error -> ErrorDialogs.show(this, error) }
        viewModel.deletedEvents.observeChanges(this) { identityId -> setDeletedResult(identityId) }
        viewModel.updatedEvents.observeChanges(this) { model -> setUpdatedResult(model) }
        viewModel.deletePromptEvents.observeChanges(this) { showDeleteDialog() }
        // This re-enters onBackPressed, so the destination check and viewModel.onBackPressed apply
        // again.
        viewModel.backPressedEvents.observeChanges(this) { onBackPressed() }
        viewModel.discardPromptEvents.observeChanges(this) { showDiscardDialog() }
        viewModel.photoEditorEvents.observeChanges(this) { model -> startPhotoCrop(model) }
    }

    private fun setupToolbar() {
        val appBar = findViewById<HelloAppBarLayout>(R.id.editAppBarContainer)
        // The toolbar inside the custom app bar becomes the support action bar, so the options
        // menu inflates into it.
        setSupportActionBar(appBar.findViewById<Toolbar>(R.id.toolbar))
        // Set a destination listener so we can ensure the app bar is visible and that the menu for the fragment is
        // shown.
        findNavController(R.id.editNavHostFragment).addOnDestinationChangedListener(destinationListener)
    }

    private fun showOptionsMenu(v: View) {
        val menuPopUp = PopupMenu(this, v)
        menuPopUp.getMenuInflater().inflate(R.menu.card_edit_options_menu, menuPopUp.menu)
        // Whichever popup item is clicked, the same view model call is made, and the click is
        // consumed.
        menuPopUp.setOnMenuItemClickListener {
            viewModel.onContactOptionsSelected()
            true
        }
        menuPopUp.show()
    }

    /**
     * The result is set before finish so that the caller receives RESULT_OK with the updated
     * model.
     */
    private fun setUpdatedResult(model: ContactModel) {
        val data = Intent()
        data.putExtra(EXTRA_CONTACT_EDIT_RESULT, EditResult.UPDATED)
        data.putExtra(EXTRA_CONTACT_EDIT_CONTACT_MODEL, model)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Same shape as the update result, but only the identity id is returned, since the contact is
     * gone.
     */
    private fun setDeletedResult(identityId: String) {
        val data = Intent()
        data.putExtra(EXTRA_CONTACT_EDIT_RESULT, EditResult.DELETED)
        data.putExtra(EXTRA_CONTACT_EDIT_IDENTITY_ID, identityId)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Deletion is left to the view model. This activity closes only when deletedEvents emits.
     */
    private fun showDeleteDialog() {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.edit_delete_contact_msg))
                .setPositiveButton(R.string.dismiss_yes) { _, _ ->
                    viewModel.deleteContact()
                }
                .setNegativeButton(R.string.dismiss_cancel, DeleteCancelListener)
                .create()
                .show()
    }

    /**
     * Confirming lets the view model discard the edits. Cancel just closes the dialog.
     */
    private fun showDiscardDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.edit_discard_msg)
                .setPositiveButton(R.string.dismiss_yes) { _, _ -> viewModel.onDiscardConfirmed() }
                .setNegativeButton(R.string.dismiss_cancel, DiscardCancelListener)
                .create()
                .show()
    }

    /**
     * Launches uCrop from sourceUri to destUri with colors derived from the card color, locked to
     * a square crop. It starts for result with UCrop.REQUEST_CROP, which is
     * PHOTO_EDITOR_REQUEST_CODE, so onActivityResult receives the output.
     */
    private fun startPhotoCrop(model: PhotoEditorModel) {
        UCrop.of(model.sourceUri, model.destUri)
                .withOptions(UCrop.Options().apply {
                    val colorPrimary = ContextCompat.getColor(this@ContactEditActivity, ColorMapper.activeWidgetColor(model.cardColor))
                    val colorToolbar = ContextCompat.getColor(this@ContactEditActivity, ColorMapper.toolbarColor(model.cardColor))
                    setToolbarColor(colorToolbar) // Adjust the toolbar color for our header background.
                    setActiveWidgetColor(colorPrimary) // Adjust the line color for our UI
                    setActiveControlsWidgetColor(Color.WHITE)
                    setToolbarWidgetColor(Color.WHITE)
                    setStatusBarColor(colorPrimary)
                })
                .withAspectRatio(HW_ASPECT_RATIO, HW_ASPECT_RATIO)
                .start(this)
    }

    // **********************************************************************************************
    // Classes
    // **********************************************************************************************
    private object DeleteCancelListener : DialogInterface.OnClickListener {
        /**
         * Stateless singleton for the negative button. AlertDialog dismisses itself on the click,
         * so no work is needed here.
         */
        override fun onClick(di: DialogInterface, i: Int) {
            // Nothing we do nothing...
        }
    }

    private object DiscardCancelListener : DialogInterface.OnClickListener {
        /**
         * Same as DeleteCancelListener, used for the discard prompt.
         */
        override fun onClick(di: DialogInterface, i: Int) {
            // Nothing we do nothing...
        }
    }

    /**
     * Extra keys are shared with callers that launch this activity and read its result. The
     * request codes must stay distinct so that onActivityResult can route each result.
     */
    companion object {
        const val EXTRA_CONTACT_MODEL = "extra:contact_model"
        const val EXTRA_CONTACT_EDIT_RESULT = "extra:contact_edit_result"
        const val EXTRA_CONTACT_EDIT_CONTACT_MODEL = "extra:contact_edit_contact_model"
        const val EXTRA_CONTACT_EDIT_IDENTITY_ID = "extra:contact_edit_identity_id"

        const val PHOTO_REQUEST_CODE = 1
        const val CAMERA_REQUEST_CODE = 2
        const val CAMERA_REQUEST_CODE_L = 3
        const val GALLERY_REQUEST_CODE = 4
        /**
         * Must equal UCrop.REQUEST_CROP, because UCrop.start uses that code when it launches the
         * crop screen.
         */
        const val PHOTO_EDITOR_REQUEST_CODE = UCrop.REQUEST_CROP

        // Square crop.
        private const val HW_ASPECT_RATIO = 1.0f
    }
}
