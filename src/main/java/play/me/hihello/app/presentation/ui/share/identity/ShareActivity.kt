/*
 * Shows the sharing screen for one card, in a bottom sheet with QR, email and nearby tabs.
 * onCreate subscribes to the view model first and then asks it to open an identity or a card from
 * the intent. The layout is only set once a card arrives in bindCard, so views such as
 * shareProgress and shareBottomSheet can be null until then. Picking a nearby contact returns the
 * contact id as the activity result. A critical error closes the screen after a snackbar. Resume,
 * pause and destroy each tell the view model whether the screen is open.
 */
package play.me.hihello.app.presentation.ui.share.identity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import play.me.hihello.app.helpers.ui.ContactSwipeAdapter
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.helpers.ui.onPageSelected
import play.me.hihello.app.helpers.livedata.observeLiveData
import kotlinx.android.synthetic.main.activity_share.*
import kotlinx.android.synthetic.main.badged_tab_layout.view.*
import kotlinx.android.synthetic.main.hello_app_bar_layout.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.models.v2.CardModel

class ShareActivity : AppCompatActivity() {
    val viewModel: ShareViewModel by viewModel()

    private fun observeViewModel() {
        // Each card emission runs bindCard, which rebuilds the whole view tree.
        viewModel.card.observeLiveData(this) { bindCard(it) }
        viewModel.selectedContact.observeLiveData(this) { finishWithContactId(it) }
        viewModel.nearbyBadgeCount.observeLiveData(this) { updateBadgeCount(it) }
        viewModel.criticalError.observeLiveData(this) { showCriticalError() }
        // The progress view is null-checked because this can fire before bindCard has set the
        // layout.
        viewModel.showProgress.observeLiveData(this) {
            shareProgress?.visibility = it.visibility
            shareProgress?.setProgressMessage(it.stringRes)
        }
    }

    private fun showCriticalError() {
        // The snackbar is attached to the content root. The activity finishes only when it is
        // dismissed, for any dismiss reason.
        Snackbar.make(findViewById(android.R.id.content), R.string.share_critical_error, Snackbar.LENGTH_LONG)
                .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        finish()
                    }
                })
                .show()
    }

    private fun setupAppBar() {
        shareAppBarContainer.let { appbar ->
            setSupportActionBar(appbar.toolbar)
            appbar.toolbar.setNavigationIcon(R.drawable.ic_close_24dp)
            appbar.toolbar.setNavigationOnClickListener { onBackPressed() }
        }

        BottomSheetBehavior.from(shareBottomSheet).let {
            it.setPeekHeight(viewModel.getInitialSheetHeight())
            // bindCard calls this method again for each card, so each new sheet gets the listener
            // attached.
            it.addBottomSheetCallback(bottomSheetListener)
        }
    }

    private fun bindCard(card: CardModel) {

        val cardColor = ContextCompat.getColor(this, ColorMapper.colorRes(card.color))
        // The status bar takes the card color here. The bottom sheet callback later swaps it for
        // white or transparent.
        window.statusBarColor = cardColor

        // The layout is set here and not in onCreate, so no share views exist until a card has
        // been bound.
        setContentView(R.layout.activity_share)

        setupAppBar()
        shareAppBarContainer.toolbar.title = card.displayName
        shareAppBarContainer.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        shareAppBarContainer.setBackgroundColor(cardColor)
        shareTabLayout.setBackgroundColor(cardColor)


        //Add Screens
        val fragmentList = ArrayList<Fragment>()
        // The order here sets the tab indices: 0 is QR, 1 is email and 2 is nearby. The getTabAt
        // calls below and updateBadgeCount depend on these indices.
        fragmentList.apply {
            add(ShareQrFragment())
            add(ShareEmailFragment())
            add(ShareNearbyFragment())
        }

        shareViewPager.setBackgroundResource(ColorMapper.backgroundRes(card.color))
        shareViewPager.adapter = ContactSwipeAdapter(fragmentList, supportFragmentManager)
        shareTabLayout.setupWithViewPager(shareViewPager)

        shareTabLayout.getTabAt(0)?.customView = View.inflate(this, R.layout.badged_tab_layout, null).let { tabLayout ->
            tabLayout.imgBadgedTab.setImageResource(R.drawable.ic_qr_24dp)
            tabLayout.txtBadgedTab.text = getString(R.string.share_qr_fragment_title)
            tabLayout
        }

        shareTabLayout.getTabAt(1)?.customView = View.inflate(this, R.layout.badged_tab_layout, null).let { tabLayout ->
            tabLayout.imgBadgedTab.setImageResource(R.drawable.ic_email_24dp)
            tabLayout.txtBadgedTab.text = getString(R.string.share_email_fragment_title)
            tabLayout
        }

        shareTabLayout.getTabAt(2)?.customView = View.inflate(this, R.layout.badged_tab_layout, null).let { tabLayout ->
            tabLayout.imgBadgedTab.setImageResource(R.drawable.ic_nearby_24dp)
            tabLayout.txtBadgedTab.text = getString(R.string.share_nearby_fragment_title)
            tabLayout
        }

        // Each page change sends the new position to the view model, for example 2 when the nearby
        // tab is chosen.
        shareViewPager.onPageSelected { position -> viewModel.onHasChangedPage(position, this) }

    }

    private fun updateBadgeCount(count: ShareViewModel.BadgeCount) {
        // Index 2 is the nearby tab, where the people found are. Nothing changes if the tabs
        // have not been built yet.
        shareTabLayout.getTabAt(2)?.customView?.let { customView ->
            customView.imgBadgedTabCount?.let {
                it.visibility = count.visibility
                // The total is shown as plain decimal text, so a count of 3 appears as "3".
                it.text = count.total.toString()
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Observers are attached before anything is opened, so the first card the view model emits
        // builds the layout.
        observeViewModel()

        // Fall back to the card from the intent when no identity could be opened
        if (intent.getStringExtra("extra:identity_id") == null || viewModel.openIdentity(intent.getStringExtra("extra:identity_id"), this) == null) {
            // This runs when the identity id extra is missing, since openIdentity is then skipped,
            // or when openIdentity returns null. The card extra and the "ExtraFrom" extra are
            // passed on as they are, and either may be null.
            viewModel.openCard(intent.getParcelableExtra<CardModel>("extra:card_model"), this, intent.getStringExtra("ExtraFrom"))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Because onPause also calls onScreenClosed, the view model can get this call twice in a
        // row when the activity closes.
        viewModel.onScreenClosed()
        // The sheet is null if no card was ever bound, so in that case there is no callback to
        // remove.
        shareBottomSheet?.let {
            BottomSheetBehavior.from(it).removeBottomSheetCallback(bottomSheetListener)
        }
    }

    override fun onPause() {
        super.onPause()
        viewModel.onScreenClosed()
    }

    override fun onResume() {
        super.onResume()
        viewModel.onScreenOpened()
    }

    private fun finishWithContactId(contactId: String) {
        Intent().apply {
            // The enum is stored as a Serializable extra. The caller reads it together with the
            // contact id.
            putExtra("extra:card_share_result", ShareResult.VIEW_CONTACT)
            putExtra("extra:contact_id_result", contactId)
        }.also {
            setResult(Activity.RESULT_OK, it)
        }
        finish()
    }

    private val bottomSheetListener = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) { /*ignore*/
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.STATE_COLLAPSED ->
                    updateStatusBar(false)

                BottomSheetBehavior.STATE_HIDDEN ->
                    finish()

                else ->
                    if (bottomSheet.top > 0) updateStatusBar(true)
            }
        }
    }

    private fun updateStatusBar(transparent: Boolean) {
        // The resting color is the color resource the view model picks for the card.
        window.statusBarColor = if (transparent) Color.TRANSPARENT else ContextCompat.getColor(this, viewModel.getCardStatusBarColor(this))
    }

    /**
     * Only VIEW_CONTACT is set as a result in this activity.
     */
    enum class ShareResult {
        VIEW_CONTACT, VIEW_CONTACTS
    }
}
