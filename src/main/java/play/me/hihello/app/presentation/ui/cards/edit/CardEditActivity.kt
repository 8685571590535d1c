/*
 * Runs the screen for creating or editing a card. A navigation host decides which toolbar menu
 * shows, and a CardEditViewModel takes the incoming card and the user's actions and answers
 * through observed events. onCreate sets the layout and toolbar before the view model is used,
 * because setupToolbar fetches the nav controller and registers the destination listener. Events
 * show toasts, errors, dialogs or the crop screen, or end the activity with RESULT_OK and a
 * ResultType plus either the card model or a deleted identity id. Results from pickers, camera and
 * cropping are routed back to the view model by request code.
 */
package play.me.hihello.app.presentation.ui.cards.edit

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.Navigation.findNavController
import com.yalantis.ucrop.UCrop
import play.me.hihello.app.helpers.activity.finishActivity
import play.me.hihello.app.helpers.activity.showError
import play.me.hihello.app.helpers.activity.showToast
import play.me.hihello.app.helpers.core.toAccentColorRes
import play.me.hihello.app.helpers.core.toToolbarColorRes
import play.me.hihello.app.helpers.livedata.observeValue
import org.koin.androidx.viewmodel.ext.android.getViewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BlockingProgressView
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.models.PhotoEditorModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel

class CardEditActivity : AppCompatActivity() {

    /**
     * Stored under EXTRA_RESULT so the caller knows which extra to read next: DELETED comes with
     * EXTRA_RESULT_IDENTITY_ID only, while CREATED and UPDATED come with
     * EXTRA_RESULT_IDENTITY_MODEL.
     */
    enum class ResultType {
        CREATED, DELETED, UPDATED
    }

    companion object {
        /**
         * Read in onCreate and passed to the view model; getParcelableExtra yields null when the
         * extra is absent, so the view model may receive null.
         */
        private const val EXTRA_SELECTED_IDENTITY = "extra:card_model"
        internal const val EXTRA_RESULT = "extra:card_edit_result"
        internal const val EXTRA_RESULT_IDENTITY_ID = "extra:card_edit_identity_id"
        internal const val EXTRA_RESULT_IDENTITY_MODEL = "extra:card_edit_card_model"
    }

    /**
     * Resolved through Koin on first access and kept, so every later read of viewModel returns the
     * same instance.
     */
    private val viewModelLazy by lazy {
        getViewModel<CardEditViewModel>()
    }

    val viewModel
        get() = viewModelLazy

    /**
     * Runs on each destination change: it re-expands the app bar with animation and invalidates
     * the menu, so onCreateOptionsMenu runs again for the new destination.
     */
    private val navListener = NavController.OnDestinationChangedListener { controller, destination, arguments ->
        findViewById<HelloAppBarLayout>(R.id.editAppBarContainer).setExpanded(true, true)
        invalidateOptionsMenu()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_edit)

        setupToolbar()
        observeViewModel()
        viewModel.onCreateActivity(this, intent.getParcelableExtra(EXTRA_SELECTED_IDENTITY))
    }

    override fun onBackPressed() {
        // On the edit screen the view model decides how back navigation is handled.
        val currentDestination = findNavController(this, R.id.editNavHostFragment).currentDestination
        // Any other destination falls through to the default back handling of the activity.
        if (currentDestination != null && currentDestination.id == R.id.editFragment) {

            viewModel.onBackRequested()
            return
        }

        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        findNavController(this, R.id.editNavHostFragment).currentDestination.let {
            // Menu items exist only on editFragment; isCreateMode chooses between the create and
            // edit menus, and other destinations get an empty toolbar.
            if (it != null && it.id == R.id.editFragment) {
                if (viewModel.isCreateMode) {
                    menuInflater.inflate(R.menu.card_create_menu, menu)
                } else {
                    menuInflater.inflate(R.menu.card_edit_menu, menu)
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Removes the listener added in setupToolbar, so the controller no longer calls back into
        // this destroyed activity; the controller is looked up before the fragments are torn down.
        findNavController(this, R.id.editNavHostFragment).removeOnDestinationChangedListener(navListener)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The popup is anchored to the toolbar view found under the same id as the tapped
            // item.
            R.id.action_edit_options -> showOptionsMenu(
                findViewById(R.id.action_edit_options)
            )
            R.id.action_edit_save -> viewModel.onSaveClicked()
        }

        // The super result is returned even for the items handled above.
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        setSupportActionBar(
            findViewById<HelloAppBarLayout>(R.id.editAppBarContainer).findViewById(
                R.id.toolbar
            )
        )
        findNavController(this, R.id.editNavHostFragment).addOnDestinationChangedListener(navListener)
    }

    private fun observeViewModel() {
        viewModel.toastMessageRes().observeValue(this) {
            showToast(it)
        }
        viewModel.progressVisibility().observeValue(this) {
            findViewById<BlockingProgressView>(R.id.editProgress).visibility = it
        }
        viewModel.errors().observeValue(this) {
            showError(it)
        }
        viewModel.deleteEvent().observeValue(this) {
            finishWithDelete(it)
        }
        viewModel.updateEvent().observeValue(this) {
            finishWithUpdate(it)
        }
        viewModel.createEvent().observeValue(this) {
            finishWithCreate(it)
        }
        viewModel.deleteConfirmEvent().observeValue(this) {
            showDeleteDialog()
        }
        // Calls the superclass directly, skipping this class's onBackPressed, so the request does
        // not go back to onBackRequested again.
        viewModel.backEvent().observeValue(this) {
            super.onBackPressed()
        }
        viewModel.discardEvent().observeValue(this) {
            showDiscardDialog()
        }
        viewModel.startCropEvent().observeValue(this) {
            startCrop(it)
        }
        viewModel.finishEvent().observeValue(this) {
            finishActivity(this)
        }
    }

    /**
     * Colours come from the card colour through the accent and toolbar mappings. The crop is
     * locked to a square, and its result returns through onActivityResult under
     * UCrop.REQUEST_CROP.
     */
    private fun startCrop(model: PhotoEditorModel) {
        val options = UCrop.Options()
        val accent = ContextCompat.getColor(
            this,
            model.cardColor.toAccentColorRes
        )

        options.setToolbarColor(
            ContextCompat.getColor(
                this,
                model.cardColor.toToolbarColorRes
            )
        )
        options.setActiveWidgetColor(accent)
        options.setActiveControlsWidgetColor(Color.WHITE)
        options.setToolbarWidgetColor(Color.WHITE)
        options.setStatusBarColor(accent)
        options.setCompressionFormat(model.compressionFormat)


        // uCrop reads from sourceUri and writes the cropped image to destUri in the given
        // compression format.
        UCrop.of(model.sourceUri, model.destUri)
            .withOptions(options)
            .withAspectRatio(1F, 1F)
            .start(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // uCrop's error result shows its message. Other results than RESULT_OK, including a
        // cancelled crop, are dropped before the request code is checked.
        if (resultCode == UCrop.RESULT_ERROR) showToast(R.string.photo_editor_general_error)
        if (resultCode != Activity.RESULT_OK) return

        // Codes 1, 2 and 4 are matched as literals, and the logo code comes from
        // CardEditViewModel. Any other request code is ignored.
        when (requestCode) {
            1 -> {
                viewModel.onImagePicked(data?.data)
            }
            2 -> {
                viewModel.onCaptureDone()
            }
            CardEditViewModel.LOGO_REQUEST_CODE -> {
                // A result without a URI is dropped here, while the other picker branches pass a
                // possibly null URI on.
                data?.data?.let(viewModel::onGalleryImagePicked)
            }
            4 -> {
                viewModel.onEditedImagePicked(data?.data)
            }
            UCrop.REQUEST_CROP -> {
                // A missing intent is replaced by an empty one, so getOutput gets a non-null
                // argument and may still return null.
                viewModel.onCropFinished(UCrop.getOutput(data ?: Intent()))
            }
        }
    }

    /**
     * Sets RESULT_OK with UPDATED and the saved model, then finishes; finishWithCreate and
     * finishWithDelete follow the same pattern.
     */
    private fun finishWithUpdate(model: CardModel) {
        val data = Intent().apply {
            putExtra(EXTRA_RESULT, ResultType.UPDATED)
            putExtra(EXTRA_RESULT_IDENTITY_MODEL, model)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    private fun showOptionsMenu(anchor: View) {
        val menu = PopupMenu(this, anchor)
        menu.menuInflater.inflate(R.menu.card_edit_options_menu, menu.menu)
        // Every item leads to the same view model call, because the clicked item is not passed on.
        // Returning true marks the click as consumed.
        menu.setOnMenuItemClickListener {
            viewModel.onOptionsMenuItemClicked()
            true
        }
        menu.show()
    }

    private fun finishWithCreate(model: CardModel) {
        val data = Intent().apply {
            putExtra(EXTRA_RESULT, ResultType.CREATED)
            putExtra(EXTRA_RESULT_IDENTITY_MODEL, model)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * Only the identity id is returned, because a deleted card has no model to send back.
     */
    private fun finishWithDelete(identityId: String) {
        val data = Intent().apply {
            putExtra(EXTRA_RESULT, ResultType.DELETED)
            putExtra(EXTRA_RESULT_IDENTITY_ID, identityId)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * Only the positive button acts, by asking the view model to delete. Cancel closes the dialog
     * and leaves the card unchanged.
     */
    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(this)

        builder
            .setMessage(getString(R.string.edit_delete_identity_msg))
            .setPositiveButton(R.string.dismiss_yes) { _, _ ->
                viewModel.deleteIdentity()
            }
            .setNegativeButton(R.string.dismiss_cancel) { _, _ -> }

        builder.create().show()
    }

    /**
     * Yes calls the superclass back handling directly, bypassing onBackRequested, so the screen is
     * left without saving. Cancel keeps the user on the edit screen.
     */
    private fun showDiscardDialog() {
        val builder = AlertDialog.Builder(this)

        builder
            .setMessage(R.string.edit_discard_msg)
            .setPositiveButton(R.string.dismiss_yes) { _, _ ->
                super.onBackPressed()
            }
            .setNegativeButton(R.string.dismiss_cancel) { _, _ -> }

        builder.create().show()
    }

}
