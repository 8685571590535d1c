/*
 * Shows one contact's details: a coloured header, identity, met-date and live-contact rows, a list
 * of tappable contact fields, an optional scanned business card, a muted looping video and an
 * optional YouTube embed. onViewCreated asks ContactDetailsViewModel to load the contact, either
 * from the parcelled model or by id. observeViewModel, an override from BaseFragment, subscribes
 * to the view model's LiveData and routes each value to a renderer such as renderContact,
 * renderVideo or showAssociatedCards. Taps on rows and swipe-to-refresh go back to the view model,
 * which decides what happens. When the host is MainActivity or ExchangeCardDetailsActivity,
 * contact updates and exchange results are also relayed between the host's view model and this
 * one.
 */
package play.me.hihello.app.presentation.ui.contacts.details

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.getViewModel

import play.me.hihello.app.R
import play.me.hihello.app.helpers.core.doOnResourceReady
import play.me.hihello.app.helpers.core.isPlayableVideo
import play.me.hihello.app.helpers.core.mapToNativeColor
import play.me.hihello.app.helpers.core.mapToNativeDrawable
import play.me.hihello.app.helpers.core.phoneLabelToDisplay
import play.me.hihello.app.helpers.core.setLabelText
import play.me.hihello.app.helpers.core.setTextOrHideView
import play.me.hihello.app.helpers.core.toUrlIcon
import play.me.hihello.app.helpers.ui.loadImageFromContactLogoModel
import play.me.hihello.app.helpers.ui.loadImageFromUri
import play.me.hihello.app.helpers.ui.observeLiveData
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.BlockingProgressView
import play.me.hihello.app.presentation.ui.custom.ProfileHeaderView
import play.me.hihello.app.presentation.ui.custom.RoundedColorSwatch
import play.me.hihello.app.presentation.ui.exchange.contact.ExchangeCardDetailsActivity
import play.me.hihello.app.presentation.ui.exchange.contact.ExchangeContactViewModel
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.main.MainViewModel
import play.me.hihello.app.presentation.ui.models.VideoModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel
import play.me.hihello.app.presentation.ui.scan.camera.CardPickerBottomSheet

class ContactDetailsFragment : BaseFragment(R.layout.fragment_contact_details)
{
    /**
     * Held as a Lazy so the delegate below resolves the Koin view model on first access and then
     * reuses the same instance.
     */
    private val viewModelLazy = lazy {
        getViewModel<ContactDetailsViewModel>()
    }

    /**
     * Resolves to null when the host activity is not a MainActivity, and then the contact-update
     * relay in observeViewModel is skipped.
     */
    private val mainActivityModelLazy = lazy {
        (activity as? MainActivity)?.viewModel
    }

    /**
     * Null unless the host is an ExchangeCardDetailsActivity, so exchange results are only
     * observed on that screen.
     */
    private val exchangeModelLazy = lazy {
        (activity as? ExchangeCardDetailsActivity)?.viewModel
    }

    /**
     * Koin's inject returns a Lazy, so the cache-backed data source factory is only fetched the
     * first time a video is played.
     */
    private val videoCacheLazy = inject<CacheDataSourceFactory>()

    private val viewModel: ContactDetailsViewModel by viewModelLazy

    private val mainActivityModel: MainViewModel? by mainActivityModelLazy

    private val exchangeModel: ExchangeContactViewModel? by exchangeModelLazy

    private val videoCache: CacheDataSourceFactory by videoCacheLazy

    /**
     * Non-null only from playVideoUri until the next onPause, onDestroyView or playVideoUri call,
     * and each of these removes the listener before releasing.
     */
    private var player: SimpleExoPlayer? = null

    /**
     * Kept so a later renderContact can swap out the previous listener and onDestroyView can
     * detach it, instead of stacking listeners that all cue videos on one view.
     */
    private var youTubeListener: AbstractYouTubePlayerListener? = null

    /**
     * Undoes what onViewCreated and renderContact attached: the refresh callback, the ExoPlayer,
     * and the YouTube view's lifecycle observer and listener.
     */
    override fun onDestroyView()
    {
        super.onDestroyView()
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshContact).setOnRefreshListener(null)

        player?.removeListener(playerEventListener)
        player?.release()
        player = null

        lifecycle.removeObserver(requireView().findViewById<YouTubePlayerView>(R.id.youtubePlayer))
        youTubeListener?.let { requireView().findViewById<YouTubePlayerView>(R.id.youtubePlayer).removeYouTubePlayerListener(it) }
        youTubeListener = null
    }

    /**
     * Reveals the video view once ExoPlayer reports STATE_READY, whatever containerVisibility
     * renderVideo set before.
     */
    private val playerEventListener = object : Player.EventListener
    {
        override fun onPlayerStateChanged(
            playWhenReady: Boolean,
            playbackState: Int
        )
        {
            // Idle, buffering and ended states leave the view's visibility as it is.
            if (playbackState == Player.STATE_READY)
            {
                val videoPlayer = requireView().findViewById<PlayerView>(R.id.contactDetailsVideo)
                videoPlayer.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The player is released on every pause, and nothing in onResume recreates it, so playback
     * restarts only when another value reaches renderVideo.
     */
    override fun onPause()
    {
        super.onPause()
        viewModel.onPause()
        player?.removeListener(playerEventListener)
        player?.release()
        player = null
    }

    override fun onResume()
    {
        super.onResume()
        viewModel.onResume()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    )
    {
        super.onViewCreated(view, savedInstanceState)

        // Runs before the guards below, so refresh and identity-card clicks are wired even when
        // arguments or the activity are missing.
        initListeners()

        // Without a host activity or arguments nothing is loaded and the screen stays as inflated.
        val activity = activity ?: return
        val arguments = arguments ?: return

        // getParcelable(String) is deprecated on newer API levels, hence the suppression.
        @Suppress("Deprecation")
        val contact = arguments.getParcelable<ContactModel>("extra:contact_model")

        // A parcelled contact takes precedence, and the id extra is read only when the model is
        // absent.
        if (contact != null)
        {
            viewModel.loadContact(contact, activity)
        }
        else
        {
            // A missing id is passed on as an empty string instead of stopping the load.
            val contactId = arguments.getString("extra:contact_model_id") ?: ""
            viewModel.loadContactById(contactId, activity)
        }
    }

    private fun initListeners()
    {
        // The spinner colour is resolved from colorPrimary through the refresh layout's own
        // context.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshContact).setColorSchemeColors(
            ContextCompat.getColor(requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshContact).context,
                R.color.colorPrimary))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshContact).setOnRefreshListener {
            viewModel.refresh()
        }
        requireView().findViewById<View>(R.id.txtIdentityCard).setOnClickListener {
            viewModel.onIdentityCardClicked()
        }
    }

    /**
     * Every observer uses this fragment as its lifecycle owner, so updates arrive only while it is
     * at least started.
     */
    override fun observeViewModel()
    {
        observeLiveData(viewModel.contact, this) {
            renderContact(it)
        }

        observeLiveData(viewModel.progressVisibility, this) {
            requireView().findViewById<ProgressBar>(R.id.contactDetailsProgress).visibility = it
        }

        // The blocking progress view lives in the activity layout, and the safe calls make this a
        // no-op when the fragment is detached or the host has no mainProgress view.
        observeLiveData(viewModel.blockingProgressVisibility, this) {
            activity?.findViewById<BlockingProgressView>(R.id.mainProgress)?.visibility = it
        }

        observeLiveData(viewModel.toastMessage, this) {
            Toast.makeText(activity, it, Toast.LENGTH_SHORT).show()
        }

        // renderContact also sets the visibility of these two rows, so whichever of the two runs
        // last decides what is shown.
        observeLiveData(viewModel.identityInfoVisibility, this) {
            requireView().findViewById<View>(R.id.txtIdentityCard).visibility = it
            requireView().findViewById<View>(R.id.txtMetDate).visibility = it
        }

        observeLiveData(viewModel.isRefreshing, this) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshContact).isRefreshing = it
        }

        observeLiveData(viewModel.isRefreshEnabled, this) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshContact).isEnabled = it
        }

        // Updates broadcast by MainViewModel are applied to this screen's contact and then
        // acknowledged back through onContactUpdated.
        mainActivityModel?.contactUpdates?.let { event ->
            observeLiveData(event, this) {
                viewModel.updateContact(it)
                mainActivityModel?.onContactUpdated(it)
            }
        }

        // An exchange result replaces the shown contact, but only while an activity is attached to
        // pass to loadContact.
        exchangeModel?.exchangeResult?.let { event ->
            observeLiveData(event, this) { result ->
                activity?.let { viewModel.loadContact(result.contact, it) }
            }
        }

        // Each emission opens a new picker sheet, and the chosen card goes back through
        // viewModel.selectCard.
        observeLiveData(viewModel.associatedCards, this) { cards ->
            showAssociatedCards(cards)
        }

        // Pushes this view model's edits to the host's contactUpdates; outside MainActivity the
        // safe calls make it a no-op.
        observeLiveData(viewModel.contactUpdated, this) {
            mainActivityModel?.contactUpdates?.post(it)
        }

        observeLiveData(viewModel.video, this) {
            renderVideo(it)
        }
    }

    /**
     * Visibility is set from the model first, and the ready callback in playerEventListener can
     * later force the view visible.
     */
    private fun renderVideo(video: VideoModel)
    {
        requireView().findViewById<PlayerView>(R.id.contactDetailsVideo).visibility = video.containerVisibility
        playVideoUri(video.uri)
    }

    private fun playVideoUri(videoUri: Uri)
    {
        // A URI that fails isPlayableVideo returns at once, leaving any running player and its
        // view as they were.
        if (!videoUri.isPlayableVideo()) return

        // Detached and released first so only the new player can reveal the video view.
        player?.removeListener(playerEventListener)
        player?.release()

        // A fresh player is built for each URI rather than reusing the old one with a new media
        // source.
        player = ExoPlayerFactory.newSimpleInstance(context)
        // Volume 0 plays the video muted.
        player?.volume = 0f
        player?.addListener(playerEventListener)

        val playerView = requireView().findViewById<PlayerView>(R.id.contactDetailsVideo)
        playerView.player = player

        // Media is read through the injected CacheDataSourceFactory, so loops and replays can be
        // served from the cache.
        val cachedMediaSource = ExtractorMediaSource.Factory(videoCache)
            .createMediaSource(videoUri)

        // loop the video
        player?.repeatMode = Player.REPEAT_MODE_ALL
        // prepare starts loading and playWhenReady lets playback begin as soon as the player
        // reaches READY, which also reveals the view.
        player?.prepare(cachedMediaSource)
        player?.playWhenReady = true
    }

    /**
     * Rebuilds the whole screen from one ContactModel, and it can be called again for a new model
     * because the field container is cleared and the YouTube listener swapped on each call.
     */
    private fun renderContact(contact: ContactModel)
    {
        requireView().findViewById<ConstraintLayout>(R.id.mainInfoHeader).visibility = View.VISIBLE

        // A null or empty associatedIdentityId hides both the identity row and its sub-label.
        if (contact.associatedIdentityId?.isNotEmpty() == true)
        {
            requireView().findViewById<View>(R.id.txtIdentityCard).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.txtIdentityCard).findViewById<TextView>(R.id.txtCardSubFieldType).visibility = View.VISIBLE
        }
        else
        {
            requireView().findViewById<View>(R.id.txtIdentityCard).visibility = View.GONE
            requireView().findViewById<View>(R.id.txtIdentityCard).findViewById<TextView>(R.id.txtCardSubFieldType).visibility = View.GONE
        }

        // The sub-label text is set whether or not the row is visible.
        requireView().findViewById<View>(R.id.txtIdentityCard)
            .findViewById<TextView>(R.id.txtCardSubFieldType).setText(R.string.contact_details_choose_diff_card)

        // mapToNativeColor yields a colour resource id, which ContextCompat then resolves to an
        // ARGB value for the background.
        requireView().findViewById<ConstraintLayout>(R.id.imageAndVideoContainer).setBackgroundColor(
            ContextCompat.getColor(
                requireView().findViewById<ImageView>(R.id.imgProfile).context,
                contact.color.mapToNativeColor()
            )
        )

        // A contact without an avatar URI leaves whatever image the view already shows.
        contact.avatar?.imageUri?.let { avatarUrl ->
            requireView().findViewById<ImageView>(R.id.imgProfile).loadImageFromUri(avatarUrl)
        }

        requireView().findViewById<ProfileHeaderView>(R.id.profileHeaderView).setContactModelV2(contact)
        // Forces the header to redraw with the newly set model.
        requireView().findViewById<ProfileHeaderView>(R.id.profileHeaderView).invalidate()

        // Both the round and the square logo views are passed in, and
        // loadImageFromContactLogoModel picks which one shows the logo.
        requireView().findViewById<ImageView>(R.id.imgLogo)
            .loadImageFromContactLogoModel(requireView().findViewById(R.id.imgSquareLogo), contact.logo?.uri)

        requireView().findViewById<TextView>(R.id.txtDisplayName).setTextOrHideView(contact.displayName)
        requireView().findViewById<TextView>(R.id.txtTitle).setTextOrHideView(contact.title)
        requireView().findViewById<TextView>(R.id.txtCompany).setTextOrHideView(contact.company)
        requireView().findViewById<TextView>(R.id.txtHeadline).setTextOrHideView(contact.headline)

        // meta data
        requireView().findViewById<View>(R.id.txtMetDate).findViewById<ImageView>(R.id.imgCardSubField).setImageResource(R.drawable.ic_handshake)

        // An empty met date hides the row. Otherwise the text is built from the trimmed display
        // name and the date.
        if (contact.dateMetMonthDayYear.isEmpty())
        {
            requireView().findViewById<View>(R.id.txtMetDate).visibility = View.GONE
        }
        else
        {
            requireView().findViewById<View>(R.id.txtMetDate).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.txtMetDate).findViewById<TextView>(R.id.txtCardSubFieldName).text =
                getString(
                    R.string.contact_details_when_exchanged,
                    contact.displayName.trim(),
                    contact.dateMetMonthDayYear)
        }

        // Filled in even when the identity row is hidden.
        requireView().findViewById<View>(R.id.txtIdentityCard).findViewById<TextView>(R.id.txtCardSubFieldName).text =
            getString(
                R.string.contact_details_which_exchanged,
                contact.displayName,
                contact.receiverIdentityName)

        // The identity icon is a drawable built from the receiving identity's colour, using the
        // row's context.
        requireView().findViewById<View>(R.id.txtIdentityCard)
            .findViewById<ImageView>(R.id.imgCardSubField).setImageDrawable(
            contact.receiverIdentityColor.mapToNativeDrawable(
                requireView().findViewById<View>(R.id.txtIdentityCard).context
            )
        )

        // The live-contact row is shown only for live contacts, with its icon and text filled in
        // here.
        if (contact.isLiveContact)
        {
            requireView().findViewById<View>(R.id.txtLiveContact)
                .findViewById<ImageView>(R.id.imgCardSubField).setImageResource(R.drawable.ic_connected)
            requireView().findViewById<View>(R.id.txtLiveContact)
                .findViewById<TextView>(R.id.txtCardSubFieldName).setText(R.string.contact_details_live_contact)
            requireView().findViewById<View>(R.id.txtLiveContact).visibility = View.VISIBLE
        }
        else
        {
            requireView().findViewById<View>(R.id.txtLiveContact).visibility = View.GONE
        }

        // Card Fields
        requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer).removeAllViews()

        // Rows are appended in this order, so phones always appear first, then emails, addresses,
        // URLs and notes.
        contact.phones.forEach { phone ->
            addPhoneField(phone.e164, phone.display, phone.label, contact.color)
        }

        contact.emails.forEach { email ->
            addEmailField(email.text, email.label, contact.color)
        }

        contact.addresses.forEach { address ->
            addAddressField(address.text, address.label, contact.color)
        }

        contact.urls.forEach { url ->
            addUrlField(url.uri, url.text, url.label, contact.color)
        }

        contact.notes.forEach { note ->
            addNoteField(note.text, contact.color)
        }

        // Without a business card the scan container is hidden. Otherwise it is shown and the
        // image is loaded asynchronously.
        contact.businessCard?.let { showCardImage(it) }
            ?: run { requireView().findViewById<CardView>(R.id.cardScanContainer).visibility = View.GONE }

        // The link button opens the full video URI through the view model, while the embedded
        // player only receives the video id.
        contact.youtubeVideo?.let { video ->
            requireView().findViewById<ImageView>(R.id.btnOpenYoutubeLink).setOnClickListener {
                viewModel.onUrlClicked(video.uri)
            }
            requireView().findViewById<ConstraintLayout>(R.id.youtubeContainer).visibility = View.VISIBLE
            requireView().findViewById<YouTubePlayerView>(R.id.youtubePlayer).run {
                // The previous listener is removed first, so only one listener cues a video on
                // this player view.
                youTubeListener?.let { removeYouTubePlayerListener(it) }
                addYouTubePlayerListener(YouTubeVideoListener(video.id).also { youTubeListener = it })
            }
        }
        ?: run {
            requireView().findViewById<ConstraintLayout>(R.id.youtubeContainer).visibility = View.GONE
        }
    }

    /**
     * Each add*Field helper inflates card_field_item with attachToRoot false so it gets the
     * container's layout params, fills it in, then appends it explicitly. The icon is tinted white
     * over a swatch in the contact's colour.
     */
    private fun addEmailField(email: String, emailType: String, contactColor: Int)
    {
        val linearLayoutParent = requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer)
        val inflater = LayoutInflater.from(activity)
        val emailTemplate: View = inflater.inflate(
            R.layout.card_field_item,
            requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer), false)

        emailTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setImageResource(R.drawable.ic_email_24dp)
        emailTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
            .setColorFilter(
                ContextCompat.getColor(
                    requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer).context,
                    R.color.white))
        emailTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
            .setSwatchColor(contactColor.mapToNativeColor())
        emailTemplate.findViewById<TextView>(R.id.txtCardFieldName).text = email
        // The email's label is shown through setLabelText.
        emailTemplate.findViewById<TextView>(R.id.txtCardFieldType).setLabelText(emailType)

        // The tap passes the raw address to the view model, which decides how to compose the
        // email.
        emailTemplate.setOnClickListener { viewModel.onEmailClicked(email) }

        linearLayoutParent.addView(emailTemplate)
    }

    /**
     * Same layout as an email row but with a location icon, and a tap hands the address text to
     * viewModel.onAddressClicked.
     */
    private fun addAddressField(address: String, addressType: String, contactColor: Int)
    {
        val linearLayoutParent = requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer)

        val inflater = LayoutInflater.from(activity)
        val addressTemplate = inflater.inflate(
            R.layout.card_field_item,
            requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer), false)

        addressTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setImageResource(R.drawable.ic_location_24dp)
        addressTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
            .setColorFilter(
                ContextCompat.getColor(
                    requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer).context,
                    R.color.white
                )
            )
        addressTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
            .setSwatchColor(contactColor.mapToNativeColor())

        addressTemplate.findViewById<TextView>(R.id.txtCardFieldName).text = address
        addressTemplate.findViewById<TextView>(R.id.txtCardFieldType).setLabelText(addressType)

        addressTemplate.setOnClickListener {
            viewModel.onAddressClicked(address)
        }

        linearLayoutParent.addView(addressTemplate)
    }

    /**
     * Built like the other rows, but later calls restyle the icon: a black icon on a transparent
     * swatch, with no type label.
     */
    private fun addNoteField(note: String, contactColor: Int)
    {
        val linearLayoutParent = requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer)

        val inflater = LayoutInflater.from(activity)
        val noteTemplate = inflater.inflate(
            R.layout.card_field_item,
            requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer), false)

        noteTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setImageResource(R.drawable.ic_notes_24dp)
        noteTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
            .setColorFilter(
                ContextCompat.getColor(
                    requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer).context,
                    R.color.white
                )
            )
        noteTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
            .setSwatchColor(contactColor.mapToNativeColor())
        noteTemplate.findViewById<TextView>(R.id.txtCardFieldName).text = note
        // Allows long notes to wrap over up to 20 lines in the row.
        noteTemplate.findViewById<TextView>(R.id.txtCardFieldName).maxLines = 20
        noteTemplate.findViewById<TextView>(R.id.txtCardFieldType).visibility = View.GONE
        // Overrides the contact-colour swatch set a few lines above. The value passed is a colour
        // resource id, like the ones mapToNativeColor returns.
        noteTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
            .setSwatchColor(android.R.color.transparent)
        // Replaces the earlier white tint, so the note icon ends up black.
        noteTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
            .setColorFilter(Color.BLACK)
        // notes consume clicks without any action
        noteTemplate.setOnClickListener { }

        linearLayoutParent.addView(noteTemplate)
    }

    /**
     * The icon is chosen from urlType through toUrlIcon, and the type label is hidden for URL
     * rows.
     */
    private fun addUrlField(
        url: String,
        urlName: String,
        urlType: String,
        contactColor: Int
    )
    {
        val linearLayoutParent = requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer)

        val inflater = LayoutInflater.from(activity)
        val urlTemplate = inflater.inflate(
            R.layout.card_field_item,
            requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer), false)

        urlTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setImageResource(urlType.toUrlIcon())
        urlTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
            .setColorFilter(
                ContextCompat.getColor(
                    requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer).context,
                    R.color.white
                )
            )
        urlTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
            .setSwatchColor(contactColor.mapToNativeColor())

        // The row shows the friendly name, but a tap opens the actual url.
        urlTemplate.findViewById<TextView>(R.id.txtCardFieldName).text = urlName
        urlTemplate.findViewById<TextView>(R.id.txtCardFieldType).visibility = View.GONE

        urlTemplate.setOnClickListener { viewModel.onUrlClicked(url) }

        linearLayoutParent.addView(urlTemplate)
    }

    /**
     * The formatted number is what is displayed, while both call and message actions use the E.164
     * form.
     */
    private fun addPhoneField(
        e164: String,
        displayNumber: String,
        phoneType: String?,
        contactColor: Int
    )
    {
        val linearLayoutParent = requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer)

        val inflater = LayoutInflater.from(activity)
        val phoneTemplate = inflater.inflate(
            R.layout.card_field_item,
            requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer), false)

        phoneTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setImageResource(R.drawable.ic_phone_24dp)
        phoneTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
            .setColorFilter(
                ContextCompat.getColor(
                    requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer).context,
                    R.color.white
                )
            )
        phoneTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
            .setSwatchColor(contactColor.mapToNativeColor())

        phoneTemplate.findViewById<TextView>(R.id.txtCardFieldName).text = displayNumber

        // A null phone type leaves the type label as inflated. Otherwise phoneLabelToDisplay maps
        // the label to a string resource that is shown as the type.
        phoneType?.let { label ->
            val stringResId = label.phoneLabelToDisplay
            val nativeType = getString(stringResId)
            phoneTemplate.findViewById<TextView>(R.id.txtCardFieldType).setLabelText(nativeType)
        }

        // The second swatch is a message button. Its own click listener takes the tap, so tapping
        // it messages the number instead of calling it.
        phoneTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField2).visibility = View.VISIBLE
        phoneTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField2)
            .setColorFilter(
                ContextCompat.getColor(
                    requireView().findViewById<LinearLayout>(R.id.cardFieldsContainer).context,
                    R.color.white
                )
            )
        phoneTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField2).setImageResource(R.drawable.ic_message_24dp)
        phoneTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField2)
            .setSwatchColor(contactColor.mapToNativeColor())
        phoneTemplate.findViewById<RoundedColorSwatch>(R.id.imgCardField2).setOnClickListener { viewModel.onMessageClicked(e164) }
        phoneTemplate.setOnClickListener { viewModel.onPhoneClicked(e164) }

        linearLayoutParent.addView(phoneTemplate)
    }

    /**
     * Shows the container and a progress spinner, then loads the scan with a 60000 ms (60 s)
     * timeout. submit() loads without a view target, so the result arrives only through the
     * doOnResourceReady callback.
     */
    private fun showCardImage(card: ContactModel.BusinessCard)
    {
        requireView().findViewById<CardView>(R.id.cardScanContainer).visibility = View.VISIBLE

        requireView().findViewById<ProgressBar>(R.id.cardProgress).visibility = View.VISIBLE
        val imgCardScan = requireView().findViewById<ImageView>(R.id.imgCardScan)
        val request = Glide.with(imgCardScan.context).load(card.uri)
            .apply(RequestOptions().timeout(60000).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))

        request.doOnResourceReady {
            showCardImageFor(it)
        }
        request.submit()
    }

    /**
     * The Glide callback is not assumed to run on the main thread, so all view work is posted
     * through runOnUiThread.
     */
    private fun showCardImageFor(drawResult: Drawable)
    {
        activity?.runOnUiThread {
            // If the fragment's view has been destroyed before the image arrives, the result is
            // dropped.
            val container = view?.findViewById<CardView>(R.id.cardScanContainer) ?: return@runOnUiThread

            requireView().findViewById<ProgressBar>(R.id.cardProgress).visibility = View.GONE

            // Posted so container.width has been measured. A portrait image, e.g. 600×900, has its
            // container height set to the container's width, making a square, while a landscape
            // 900×600 image keeps the layout height.
            container.post {
                if (drawResult.intrinsicWidth < drawResult.intrinsicHeight)
                {
                    container.layoutParams.height = container.width
                    container.requestLayout()
                }
                requireView().findViewById<ImageView>(R.id.imgCardScan).setImageDrawable(drawResult)
            }
        }
    }

    /**
     * The sheet is added to the child fragment manager and tagged with its class's simple name.
     */
    private fun showAssociatedCards(cards: List<CardModel>)
    {
        val sheet = CardPickerBottomSheet.newInstance(cards, R.string.contact_details_associated_sheet_header)
        sheet.onCardSelected = { card -> viewModel.selectCard(card) }
        sheet.show(childFragmentManager, CardPickerBottomSheet::class.java.simpleName)
    }

    /**
     * Static nested class, so the listener holds only the video id and no reference to the
     * fragment.
     */
    private class YouTubeVideoListener constructor(
        private val videoId: String
    ) : AbstractYouTubePlayerListener()
    {
        override fun onReady(youTubePlayer: YouTubePlayer)
        {
            // cueVideo loads the video at 0 seconds without starting playback.
            youTubePlayer.cueVideo(videoId, 0f)
        }
    }

    companion object
}
