/*
 * Hosts an EditIdentityFragment for an Identity passed in the launch intent and routes the
 * fragment's requests. The fragment sends action bundles through handleAction, which dispatches
 * them to dialogs, progress display, color picking, the add-field screen or finishing with a
 * Result. Photo choices start from a context menu that opens the camera or the gallery. Those
 * results come back in onActivityResult and are handed to the fragment as a URI string. The
 * identity and any pending camera URI are kept across recreation through the instance state. Bus
 * events handled in handleEvent re-show the fragment, start the color picker or rebuild the app
 * bar.
 */
package play.me.hihello.app.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import play.me.hihello.app.R
import play.me.hihello.app.data.ServiceLocator
import play.me.hihello.app.fragments.ConfirmDialog
import play.me.hihello.app.fragments.EditIdentityFragment
import play.me.hihello.app.fragments.callbacks.ActivityActionHandler
import play.me.hihello.app.model.Identity
import play.me.hihello.app.model.events.BundleEvent
import play.me.hihello.app.model.events.EmailSentEvent
import play.me.hihello.app.model.events.RefreshEvent
import play.me.hihello.app.presentation.ui.cards.color.ColorPickerIntents
import play.me.hihello.app.presentation.ui.custom.OldHelloAppBarLayout
import play.me.hihello.app.utils.AppLogger
import play.me.hihello.app.utils.CameraHelper

class EditIdentityActivity : BaseActivity(), ActivityActionHandler {

    /**
     * Put into the result intent by finishWithResult under extra:card_edit_result, so the caller
     * always gets RESULT_OK plus one of these values.
     */
    enum class Result { DELETED_IDENTITY, DELETED_FIELD, UPDATED_FIELD }

    /**
     * Set only from the launch intent or from restored state. It stays uninitialized when the
     * intent lacks a profile_key Identity, which is why several paths check isInitialized.
     */
    private lateinit var identity: Identity
    /**
     * URI the camera is asked to write to. It is kept here because the request-code 1 result is
     * handed to the fragment from this field, not from the returned intent.
     */
    private var cameraPhotoUri: Uri? = null

    /**
     * Stores the identity and any pending camera URI as a string so both can be read back after
     * recreation.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("identity", identity)
        if (cameraPhotoUri != null) {
            outState.putString("cameraUri", cameraPhotoUri.toString())
        }
    }

    /**
     * Reads back what onSaveInstanceState wrote. The URI is parsed only when its key was written,
     * otherwise it stays null.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        if (savedInstanceState != null) {
            identity = savedInstanceState.getSerializable("identity") as Identity
            if (savedInstanceState.containsKey("cameraUri")) {
                cameraPhotoUri = Uri.parse(savedInstanceState.getString("cameraUri"))
            }
        }
    }

    /**
     * Events arrive as Any; types other than these three are ignored.
     */
    override fun handleEvent(event: Any) {
        if (event is EmailSentEvent) {
            showEditFragment(event.identity)
        } else if (event is BundleEvent) {
            pickColor(event.identity)
        } else if (event is RefreshEvent) {
            setupAppBar()
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, info: ContextMenu.ContextMenuInfo?) {
        AppLogger.log(localClassName, "onCreateContextMenu:")
        super.onCreateContextMenu(menu, v, info)
        val inflater = menuInflater
        // The photo menu is offered only while the edit fragment is attached; otherwise nothing is
        // added beyond what super adds.
        if (hasFragment("edit_identity_fragment")) {
            menu.setHeaderTitle(getString(R.string.select_a_photo))
            inflater.inflate(R.menu.photo_menu, menu)
            colorMenuTitles(menu)
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_from_gallery -> {
                CameraHelper.openGallery(this)
            }
            R.id.action_new_photo -> {
                // The URI is created before the camera opens and kept in cameraPhotoUri, because
                // the result for request code 1 reads it from there.
                cameraPhotoUri = CameraHelper.createPhotoUri(this)
                CameraHelper.openCamera(this, cameraPhotoUri as Uri)
            }
        }
        // The base result is returned whichever item was picked.
        return super.onContextItemSelected(item)
    }

    /**
     * Items are recolored by position, so photo_menu must list the camera item first and the
     * gallery item second. Each title is replaced by a new string colored with colorPrimary over
     * its full length.
     */
    private fun colorMenuTitles(menu: Menu) {
        var item = menu.getItem(0)
        if (item != null) {
            val spanString = SpannableString(getString(R.string.take_a_photo))
            spanString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), 0, spanString.length, 0)
            item = menu.getItem(0)
            item.title = spanString
        }

        item = menu.getItem(1)
        if (item != null) {
            val spanString = SpannableString(getString(R.string.choose_from_gallery))
            spanString.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), 0, spanString.length, 0)
            item = menu.getItem(1)
            item.title = spanString
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // If request is cancelled, the result arrays are empty.
        AppLogger.log(localClassName, "onRequestPermissionsResult:" + requestCode + " grantResults:" + grantResults.size + " :" + grantResults.firstOrNull())
        when (requestCode) {
            // Request code 2 is the only one handled here. On a grant the camera is opened with a
            // fresh URI, as in onContextItemSelected. On a denial or an empty result array a
            // dialog explaining the missing permission is shown instead.
            2 -> {

                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (requestCode == 2) {
                        cameraPhotoUri = CameraHelper.createPhotoUri(this)
                        CameraHelper.openCamera(this, cameraPhotoUri as Uri)
                    }

                } else {

                    if (requestCode == 2) {
                        // User chose NOT to supply a profile photo
                        AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                                .setMessage(R.string.no_camera_permission_for_profile_photo)
                                .setPositiveButton(R.string.ok, null)
                                .show()
                    }
                }
            }
            else -> {
                // Ignore all other requests.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        // The layout is set before the app bar is looked up and before loadIdentityFromIntent
        // runs, because its setupAppBar call needs the appBar view to exist.
        setContentView(R.layout.create_identity_main)
        setSupportActionBar(findViewById<OldHelloAppBarLayout>(R.id.appBar).toolbar)
        supportActionBar!!.a(false)
        supportActionBar!!.b(false)
        supportActionBar!!.c(false)
        supportActionBar!!.d(true)
        loadIdentityFromIntent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results other than RESULT_OK are dropped for every request code.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> { // photo taken with the camera
                    val fragment = findFragment("edit_identity_fragment")
                    if (fragment != null && cameraPhotoUri != null) {
                        (fragment as EditIdentityFragment).updatePhoto((cameraPhotoUri as Uri).toString())
                    }
                }
                2 -> { // image picked from the gallery
                    val fragment = findFragment("edit_identity_fragment")
                    if (fragment != null && data != null && data.data != null) {
                        (fragment as EditIdentityFragment).updatePhoto(data.data?.toString() ?: "")
                    }
                }
                100 -> { // color chosen in the color editor
                    if (::identity.isInitialized) {
                        val refreshEvent = RefreshEvent()
                        // A missing data intent falls back to the identity's current color, while
                        // a data intent without the extra gives 0. The Int is sign-extended, so a
                        // color stored as the Int -1 becomes the Long -1, not 4294967295.
                        val selectedColor: Long = data?.getIntExtra("extra:color_edited_result", 0)?.toLong() ?: identity.color
                        refreshEvent.color = selectedColor
                        refreshEvent.identityId = identity.id
                        // The color is posted on the bus together with the identity id rather than
                        // being written to the identity here.
                        ServiceLocator.instance().bus().post(refreshEvent)
                    }
                }
            }
        }
    }

    private fun loadIdentityFromIntent() {
        val extras = intent?.extras
        // Without a profile_key Identity the field stays uninitialized, and no fragment is added
        // and no app bar is set up.
        if (extras?.getSerializable("profile_key") != null) {
            identity = extras.getSerializable("profile_key") as Identity
        }

        if (::identity.isInitialized) {
            showEditFragment(identity)
            setupAppBar()
        }
    }

    /**
     * The identity goes into the fragment arguments and is also bound directly. The fragment is
     * added under the tag that findFragment and hasFragment look up elsewhere.
     */
    private fun showEditFragment(identity: Identity) {
        val fragmentEdit = EditIdentityFragment()
        val args = Bundle()
        args.putSerializable("profile_key", identity)
        fragmentEdit.arguments = args
        fragmentEdit.bindIdentity(identity)
        addFragment(R.id.create_identity_container, fragmentEdit, "edit_identity_fragment", null, false)
    }

    private fun pickColor(identity: Identity) {
        // identity.color is narrowed to its low 32 bits for the picker, and the answer comes back
        // as request code 100 in onActivityResult.
        startActivityForResult(ColorPickerIntents.newIntent(this, identity.color.toInt()), 100)
    }

    private fun setupAppBar() {
        val appBarLayout = findViewById<OldHelloAppBarLayout>(R.id.appBar)
        // Returns early when the layout has no appBar view.
        appBarLayout ?: return
        supportActionBar!!.b()
        findViewById<OldHelloAppBarLayout>(R.id.appBar).setCenterTextStyle(
                R.style.ToolbarCenterTextViewStyle)
        findViewById<OldHelloAppBarLayout>(R.id.appBar).setCenterText(
                getString(R.string.edit_card))
        findViewById<OldHelloAppBarLayout>(R.id.appBar).setLeftImageRes(R.drawable.ic_x_purple)

        // Local classes implement Function0 so they can be passed as icon listeners. This one
        // finishes without setting a result.
        class BackButtonAction : Function0<Unit> {
            override fun invoke() {
                close()
            }

            fun close() {
                finish()
            }
        }

        findViewById<OldHelloAppBarLayout>(R.id.appBar).setLeftIconListener(BackButtonAction())

        findViewById<OldHelloAppBarLayout>(R.id.appBar).setRightImageRes(
                R.drawable.ic_check_purple)

        // Only asks the edit fragment to save; the activity itself stays open here.
        class ConfirmButtonAction : Function0<Unit> {
            override fun invoke() {
                confirmEdit()
            }

            fun confirmEdit() {
                val fragment = findFragment("edit_identity_fragment")
                if (fragment != null) {
                    (fragment as EditIdentityFragment).saveIdentity()
                }
            }
        }

        findViewById<OldHelloAppBarLayout>(R.id.appBar)
                .setRightIconListener(ConfirmButtonAction())
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After super has handled the back press, the activity finishes once no fragments remain.
        if (fragmentCount() == 0) {
            finish()
        }
    }

    override fun handleAction(bundle: Bundle?) {
        bundle ?: return
        // getInt returns 0 for a missing key, so any bundle without fragment_holder 23 is ignored.
        if (bundle.getInt("fragment_holder") == 23) {
            dispatchAction(bundle)
        }
    }

    private fun dispatchAction(bundle: Bundle) {
        // Unknown action codes fall through to Unit and do nothing. Codes 17 and 44 read an
        // Identity from profile_key, while 18 and 19 pass the whole bundle on to the dialogs.
        when (bundle.getInt("action_code")) {
            17 -> openAddField(bundle.getSerializable("profile_key") as Identity)
            18 -> showDeleteIdentityDialog(bundle)
            19 -> showDeleteFieldDialog(bundle)
            36 -> showProgress()
            37 -> hideProgress()
            38 -> finishWithResult(Result.UPDATED_FIELD)
            44 -> pickColor(bundle.getSerializable("profile_key") as Identity)
            else -> Unit
        }
    }

    private fun showDeleteIdentityDialog(bundle: Bundle) {
        // The identity name is substituted into delete_identity_msg with String.format, and an
        // empty title is passed.
        val dialogConfirmDelete = ConfirmDialog.newInstance("",
                String.format(getString(R.string.delete_identity_msg), bundle.getString("identity_name")),
                getString(R.string.yes),
                getString(R.string.cancel))
        // On confirm, the identity is deleted through the repository with the profile_key string
        // and the signed-in user's uid. The activity then finishes at once with DELETED_IDENTITY,
        // without waiting for the delete.
        dialogConfirmDelete.setOnConfirmListener(DialogInterface.OnClickListener { dialog, which ->
            ServiceLocator.instance().identityRepository().deleteIdentity(
                    bundle.getString("profile_key"),
                    FirebaseAuth.getInstance().currentUser!!.uid)
            finishWithResult(Result.DELETED_IDENTITY)
        })
        dialogConfirmDelete.show(supportFragmentManager, "showDeleteIdentity")
    }

    private fun showDeleteFieldDialog(bundle: Bundle) {
        val dialogConfirmDelete = ConfirmDialog.newInstance("",
                String.format(getString(R.string.delete_field_msg), bundle.getString("field_type")),
                getString(R.string.yes),
                getString(R.string.cancel))
        // The whole bundle goes to DeleteFieldClickListener, which reads field_id, profile_key and
        // field_type from it. The activity stays open after a field delete.
        dialogConfirmDelete.setOnConfirmListener(DeleteFieldClickListener(bundle))
        dialogConfirmDelete.show(supportFragmentManager, "showDeleteField")
    }

    private fun openAddField(identity: Identity) {
        val intent = Intent(this, AddFieldActivity::class.java)
        // REORDER_TO_FRONT brings an AddFieldActivity already in the task to the front rather than
        // starting another instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        val bundle = Bundle()
        bundle.putSerializable("profile_key", identity)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * The Result enum is stored as a Serializable extra. RESULT_OK is set for every outcome, so
     * callers tell the outcomes apart only by this extra.
     */
    private fun finishWithResult(result: Result) {
        val resultIntent = Intent()
        resultIntent.putExtra("extra:card_edit_result", result)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

}
