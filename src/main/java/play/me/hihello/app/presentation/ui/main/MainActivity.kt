/*
 * Hosts the main screen: a toolbar, a bottom navigation bar and a navigation host whose current
 * destination decides which options menu is inflated and where card and contact updates are shown.
 * Menu actions, incoming intents and results from child activities go to MainViewModel. The
 * activity reacts to the view model's live data by showing dialogs, snackbars, toasts, progress
 * and new activities. Results from the share, card edit and contact edit screens are read from
 * intent extras and either recorded in the view model's collections or turned into back-stack
 * pops. A destination listener registered in onCreate and removed in onDestroy keeps the menu and
 * bottom bar in step with navigation.
 */
package play.me.hihello.app.presentation.ui.main

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import org.koin.androidx.viewmodel.ext.android.viewModel

import play.me.hihello.app.R
import play.me.hihello.app.data.models.SupportType
import play.me.hihello.app.helpers.activity.navigate
import play.me.hihello.app.helpers.activity.showErrorDialog
import play.me.hihello.app.helpers.activity.showExceptionDialog
import play.me.hihello.app.helpers.activity.showSnackbar
import play.me.hihello.app.helpers.activity.showToast
import play.me.hihello.app.helpers.livedata.observeValue
import play.me.hihello.app.presentation.ui.cards.edit.CardEditActivity
import play.me.hihello.app.presentation.ui.cards.swipe.CardSwipeFragment
import play.me.hihello.app.presentation.ui.contacts.edit.ContactEditActivity
import play.me.hihello.app.presentation.ui.custom.BlockingProgressView
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.exchange.contact.exchangeContactIntent
import play.me.hihello.app.presentation.ui.exchange.invalid.invalidExchangeIntent
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel
import play.me.hihello.app.presentation.ui.share.identity.ShareActivity
import play.me.hihello.app.presentation.ui.support.support

@Suppress("TooManyFunctions")
class MainActivity : AppCompatActivity() {

    /**
     * Resolved through Koin's viewModel delegate, lazily on first access, and scoped to this
     * activity.
     */
    val viewModel: MainViewModel by viewModel()

    /**
     * Badge text inside the contact queue action view. It is set only while the contacts menu is
     * inflated and is null otherwise, so badge updates that arrive on other screens are dropped.
     */
    private var queueBadgeView: TextView? = null

    /**
     * Held in a field so that onDestroy can remove this same instance. On each destination change
     * the bars are brought back into view, and the menu is invalidated so onCreateOptionsMenu
     * inflates the menu for the new destination.
     */
    private val navDestinationListener =
        NavController.OnDestinationChangedListener { _, _, _ ->
            animateBottomNav()
            invalidateOptionsMenu()
        }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs for this request code whatever the answer, including a dismissal.
        when (requestCode) {
            LOCATION_PERMISSION_REQUEST_CODE -> viewModel.onPermissionResult()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK results are handled, so a cancelled child screen changes nothing here.
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    SHARE_REQUEST_CODE -> {
                        // The safe cast gives null when the extra is missing or of another type,
                        // and null falls into the else branch and does nothing.
                        val shareResult =
                            data?.getSerializableExtra("extra:card_share_result") as? ShareActivity.ShareResult
                        when (shareResult) {
                            ShareActivity.ShareResult.VIEW_CONTACT -> {
                                // A missing contact id still calls viewContact, with the elvis
                                // fallback in its place.
                                viewModel.viewContact(
                                    data?.getStringExtra("extra:contact_id_result")
                                        ?: ""
                                )
                            }
                            ShareActivity.ShareResult.VIEW_CONTACTS -> {
                                viewModel.openContactsList(this)
                            }
                            else -> Unit
                        }
                    }
                    CARD_EDIT_REQUEST_CODE -> {
                        val editResult =
                            data?.getSerializableExtra("extra:card_edit_result") as? CardEditActivity.ResultType
                        if (editResult == CardEditActivity.ResultType.DELETED) {
                            // The id is recorded in the view model's deleted set for screens to
                            // pick up later. A result without an id still pops the swipe screen.
                            data?.getStringExtra("extra:card_edit_identity_id")
                                ?.let { viewModel.deletedCards().add(it) }
                            val navController = findNavController(R.id.mainNavHostFragment)
                            // The swipe screen is popped only when it is showing, since it would
                            // display a card that no longer exists.
                            if (navController.currentDestination?.id == R.id.cardSwipeFragment) {
                                navController.popBackStack()
                            }
                        } else if (editResult == CardEditActivity.ResultType.UPDATED) {
                            // An updated card goes through updateCard; without a model extra the
                            // result is ignored.
                            data?.getParcelableExtra<CardModel>("extra:card_edit_card_model")?.let {
                                viewModel.updateCard(it)
                            }
                        } else if (editResult == CardEditActivity.ResultType.CREATED) {
                            // A created card is only added to the view model's collection, not
                            // shown here; nothing happens without a model extra.
                            data?.getParcelableExtra<CardModel>("extra:card_edit_card_model")?.let {
                                viewModel.createdCards().add(it)
                            }
                        }
                    }
                    CONTACT_EDIT_REQUEST_CODE -> {
                        val editResult =
                            data?.getSerializableExtra("extra:contact_edit_result") as? ContactEditActivity.EditResult
                        // Unlike a card deletion, this pops the back stack whatever destination is
                        // current, even when the id extra is missing.
                        if (editResult == ContactEditActivity.EditResult.DELETED) {
                            data?.getStringExtra("extra:contact_edit_identity_id")
                                ?.let { viewModel.deletedContacts().add(it) }
                            findNavController(R.id.mainNavHostFragment).popBackStack()
                        } else if (editResult == ContactEditActivity.EditResult.UPDATED) {
                            data?.getParcelableExtra<ContactModel>("extra:contact_edit_contact_model")
                                ?.let {
                                    viewModel.updatedContacts().add(it)
                                }
                        }
                    }
                    // A review result refreshes the contact queue, but only when the review screen
                    // returned RESULT_OK.
                    LIKE_REVIEW_REQUEST_CODE -> {
                        viewModel.contactQueue().refresh()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must follow setContentView, because it looks up the toolbar, the navigation host and the
        // bottom bar in the inflated layout.
        setupToolbar()
        // Observers are registered before the view model is attached and given the launch intent;
        // onNewIntent repeats only the handleIntent step.
        observeViewModel()
        viewModel.attach(this)
        viewModel.handleIntent(intent, this)
    }

    /**
     * Runs again after each invalidateOptionsMenu from the destination listener, so the menu
     * always matches the current destination.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Cleared first so that badge updates never reach a view from a menu that has been
        // replaced.
        queueBadgeView = null
        when (findNavController(R.id.mainNavHostFragment).currentDestination?.id) {
            R.id.cardsFragment -> {
                menuInflater.inflate(R.menu.cards_enabled_menu, menu)
            }
            R.id.cardSwipeFragment -> {
                menuInflater.inflate(R.menu.card_details_menu, menu)
            }
            R.id.contactsFragment -> {
                menuInflater.inflate(R.menu.contacts_menu, menu)
                // A custom action view does not route its clicks through onOptionsItemSelected, so
                // the queue navigation is wired directly on the view.
                menu?.findItem(R.id.action_contact_queue)?.actionView?.also {
                    queueBadgeView = it.findViewById(R.id.txtContactQueueBadge)
                    it.setOnClickListener {
                        navigate(
                            this,
                            R.id.mainNavHostFragment,
                            R.id.contactsFragment,
                            R.id.actionContactFragmentToContactQueue
                        )
                    }
                    // Asks for a badge value now that there is a view to receive it.
                    viewModel.refreshQueueBadge()
                }
            }
            R.id.contactSwipeFragment -> {
                // The editable menu needs a known contact that is not live; a null contact or a
                // live one gets the read-only menu.
                if (viewModel.currentContact()?.isLiveContact == false) {
                    menuInflater.inflate(R.menu.contact_details_editable_menu, menu)
                } else {
                    menuInflater.inflate(R.menu.contact_details_menu, menu)
                }
            }
            else -> {
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Detaches the listener, which captures this activity, from the navigation controller,
        // while the navigation host is still there.
        findNavController(R.id.mainNavHostFragment).removeOnDestinationChangedListener(
            navDestinationListener
        )
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        viewModel.handleIntent(intent, this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Deletion is indirect: requestDeleteContact leads to deleteContactRequested, which opens
        // the confirmation dialog. Healing asks for confirmation here before calling the view
        // model.
        when (item.itemId) {
            R.id.action_add_card -> {
                viewModel.addCard(this)
            }
            R.id.action_contact_list_options -> {
                viewModel.openContactListOptions(this)
            }
            R.id.action_delete_contact -> {
                viewModel.requestDeleteContact()
            }
            R.id.action_edit_contact -> {
                viewModel.editContact(this)
            }
            R.id.action_heal_contact -> {
                showHealContactDialog()
            }
        }
        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        viewModel.resume()
    }

    /**
     * Private
     */

    private fun observeViewModel() {
        // Each stream drives one UI reaction. Events that start activities, such as invalidContact
        // and exchangeContact, use this activity as the context.
        viewModel.contactLiveData().observeValue(this) { contact ->
            showContact(contact)
        }
        viewModel.progressState().observeValue(this) { state ->
            showProgress(state)
        }
        // Firestore and Firebase errors both show the same error dialog with the event's value.
        viewModel.firestoreError().observeValue(this) { event ->
            showErrorDialog(this, event.value)
        }
        viewModel.firebaseError().observeValue(this) { event ->
            showErrorDialog(this, event.value)
        }
        viewModel.unknownError().observeValue(this) { throwable ->
            showExceptionDialog(this, throwable)
        }
        viewModel.errorMessage().observeValue(this) { messageRes ->
            showToast(this, messageRes)
        }

        viewModel.cardLiveData().observeValue(this) { card ->
            showCard(card)
        }
        // Navigating up means popping the navigation host's back stack, not finishing the
        // activity.
        viewModel.navigateUp().observeValue(this) {
            findNavController(R.id.mainNavHostFragment).popBackStack()
        }
        viewModel.deleteContactRequested().observeValue(this) {
            showDeleteContactDialog()
        }
        viewModel.invalidContact().observeValue(this) {
            startActivity(invalidExchangeIntent(this))
        }
        viewModel.exchangeContact().observeValue(this) { parcel ->
            startActivity(exchangeContactIntent(this, parcel))
        }
        // Removes the scan entry from the bottom bar's menu; this observer never adds it back.
        viewModel.hideScan().observeValue(this) {
            val bottomNavView =
                findViewById<BottomNavigationView>(R.id.mainBottomNavigationView)
            bottomNavView.menu.removeItem(R.id.scanFragment)
        }
        // Both fields are written through a nullable view, so they take effect only while the
        // contacts menu is showing.
        viewModel.queueBadge().observeValue(this) { badge ->
            queueBadgeView?.text = badge.count.toString()
            queueBadgeView?.visibility = badge.visibility
        }
        viewModel.likeFeedbackRequested().observeValue(this) {
            showLikeFeedbackDialog()
        }
        viewModel.updateAvailable().observeValue(this) {
            showUpdateSnackbar()
        }
        viewModel.infoMessage().observeValue(this) { messageRes ->
            showSnackbar(this, messageRes)
        }
        viewModel.locationPermissionRequested().observeValue(this) {
            showLocationPermissionDialog()
        }
    }

    /**
     * Expands the app bar with animation and slides the bottom bar back to its resting position
     * after navigation.
     */
    private fun animateBottomNav() {
        val appBarLayout = findViewById<HelloAppBarLayout>(R.id.mainAppBarContainer)
        appBarLayout.setExpanded(true, true)

        val bottomNavView =
            findViewById<BottomNavigationView>(R.id.mainBottomNavigationView)
        // Animates from the bar's current offset to zero. For example, a bar pushed down by 120 px
        // moves from 120 to 0 over the system's short animation time.
        val animator = ValueAnimator.ofFloat(bottomNavView.translationY, 0f)
        animator.addUpdateListener { valueAnimator ->
            val bottomNav =
                findViewById<BottomNavigationView>(R.id.mainBottomNavigationView)
            val offset = valueAnimator.animatedValue as Float
            bottomNav.translationY = offset
        }
        animator.duration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        animator.start()
    }

    /**
     * The fragment the navigation host is showing, taken as its child manager's primary navigation
     * fragment; null when there is none.
     */
    private fun getCurrentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(R.id.mainNavHostFragment)?.childFragmentManager?.primaryNavigationFragment
    }

    private fun setupBottomNav() {
        val bottomNavView = findViewById<BottomNavigationView>(R.id.mainBottomNavigationView)
        // A null tint list lets the icons keep their own colours instead of being tinted by
        // selection state.
        bottomNavView.itemIconTintList = null
        // Ties the bottom bar to the navigation controller: choosing an item navigates to the
        // matching destination, and the selection follows destination changes.
        findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).setupWithNavController(
            findNavController(
                R.id.mainNavHostFragment
            )
        )
    }

    private fun setupToolbar() {
        val appBarLayout = findViewById<HelloAppBarLayout>(R.id.mainAppBarContainer)
        setSupportActionBar(appBarLayout.findViewById<Toolbar>(R.id.toolbar))
        // Registered here and removed in onDestroy; it also fires for the start destination.
        findNavController(R.id.mainNavHostFragment).addOnDestinationChangedListener(
            navDestinationListener
        )
        setupBottomNav()
    }

    /**
     * Heal requests reach the view model only through this dialog's positive button; the negative
     * button does nothing beyond the dialog closing itself.
     */
    private fun showHealContactDialog() {
        val dialog = AlertDialog.Builder(this).apply {
            setTitle(R.string.contact_healing_dialog_title)
            setMessage(R.string.contact_healing_dialog_msg)
            setPositiveButton(R.string.contact_healing_dialog_send) { _, _ ->
                viewModel.healContact()
            }
            setNegativeButton(R.string.dismiss_cancel, HealContactCancelListener)
        }.create()
        dialog.show()
    }

    private fun showCard(card: CardModel) {
        (getCurrentFragment() as? CardSwipeFragment)?.setCard(card)
        // Runs even when the swipe fragment is not showing and the card was not applied.
        viewModel.onCardShown(this)
    }

    private fun showContact(contact: ContactModel) {
        // The contact is always recorded as selected; it is shown only on the three card
        // destinations, and elsewhere the selection is the only effect.
        viewModel.selectContact(contact)
        when (findNavController(R.id.mainNavHostFragment).currentDestination?.id) {
            R.id.cardsFragment -> viewModel.showContactInCards(this, contact)
            R.id.cardDetailsFragment -> viewModel.showContactInDetails(this, contact)
            R.id.cardSwipeFragment -> viewModel.showContactInSwipe(this, contact)
        }
    }

    private fun showProgress(state: MainViewModel.ProgressState) {
        // Visibility and message both come from the state, so hiding and showing need no separate
        // calls.
        findViewById<BlockingProgressView>(R.id.mainProgress).visibility = state.visibility()
        findViewById<BlockingProgressView>(R.id.mainProgress)
            .setProgressMessage(state.messageRes())
    }

    /**
     * The contact is deleted only when the positive button is pressed; cancelling leaves it as it
     * is.
     */
    private fun showDeleteContactDialog() {
        val dialog = AlertDialog.Builder(this).apply {
            setMessage(getString(R.string.contact_delete_dialog_msg))
            setPositiveButton(R.string.dismiss_yes) { _, _ ->
                viewModel.deleteContact()
            }
            setNegativeButton(R.string.dismiss_cancel, DeleteContactCancelListener)
        }.create()
        dialog.show()
    }

    /**
     * Reached only from the thumbs-up button of the like feedback dialog.
     */
    private fun showLeaveReviewDialog() {
        val dialog = AlertDialog.Builder(this).apply {
            setTitle(R.string.leave_review_dialog_title)
            setMessage(R.string.leave_review_dialog_msg)
            setPositiveButton(R.string.leave_review_dialog_pos_btn) { _, _ ->
                viewModel.submitReview()
            }
            setNegativeButton(R.string.leave_review_dialog_neg_btn, LeaveReviewCancelListener)
        }.create()
        dialog.show()
    }

    /**
     * The two buttons carry thumbs icons. Thumbs up leads to the review dialog, and thumbs down
     * opens the support screen with the FEEDBACK type.
     */
    private fun showLikeFeedbackDialog() {
        val dialog = AlertDialog.Builder(this).apply {
            setTitle(R.string.liking_hihello_dialog_title)
            setNegativeButtonIcon(
                ContextCompat.getDrawable(
                    this@MainActivity,
                    R.drawable.ic_thumbs_down
                )
            )
            setPositiveButtonIcon(
                ContextCompat.getDrawable(
                    this@MainActivity,
                    R.drawable.ic_thumbs_up
                )
            )
            setPositiveButton(
                "",
                { _, _ ->
                    showLeaveReviewDialog()
                }
            )
            setNegativeButton(
                "    ",
                { _, _ ->
                    startActivity(support(this@MainActivity, SupportType.FEEDBACK))
                }
            )
        }.create()
        dialog.show()
    }

    @Suppress("Detekt.NestedBlockDepth")
    private fun showLocationPermissionDialog() {
        // No dialog appears once fine location is already granted.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val view = View.inflate(this, R.layout.dialog_location_permission, null)
        val dialog = MaterialAlertDialogBuilder(this).apply {
            setView(view)
        }.create()
        view.findViewById<Button>(R.id.btnTurnOnLocation)
            .setOnClickListener {
                // The answer comes back through onRequestPermissionsResult, which calls
                // onPermissionResult for this code.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    LOCATION_PERMISSION_REQUEST_CODE
                )
                dialog.dismiss()
            }
        // Closing with this button dismisses without asking for permission, so onPermissionResult
        // is not called on this path.
        view.findViewById<ImageView>(R.id.btnClose).setOnClickListener(
            DismissDialogClickListener(
                dialog
            )
        )
        // Not cancelable, so a back press or a touch outside does not close the dialog; only its
        // two buttons do.
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun showUpdateSnackbar() {
        // LENGTH_INDEFINITE keeps the snackbar up until the restart action is tapped or the
        // snackbar is dismissed.
        val snackbar = Snackbar.make(
            findViewById(android.R.id.content),
            R.string.app_update_downloaded,
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction(R.string.app_update_restart) {
            viewModel.restartApp()
        }
        snackbar.show()
    }

    companion object {

        /**
         * Equal to LOCATION_PERMISSION_REQUEST_CODE, but the two are read in different callbacks,
         * activity results and permission results, so neither is compared against the other.
         */
        private const val SHARE_REQUEST_CODE = 1

        private const val LOCATION_PERMISSION_REQUEST_CODE = 1

        /**
         * Internal, unlike the other codes, so it is visible to other code in the module.
         */
        internal const val CARD_EDIT_REQUEST_CODE = 2

        private const val CONTACT_EDIT_REQUEST_CODE = 3

        private const val LIKE_REVIEW_REQUEST_CODE = 4
    }
}
