/*
 * Shows the details of one card. The view model loads the card by the id in the fragment
 * arguments, then pushes the card, a background video, errors and close requests through data
 * streams that this fragment observes and draws. showCard rebuilds the header, then clears and
 * refills the field list. Each field row is inflated from the same item layout and sends its taps
 * back to the view model. A muted, looping ExoPlayer plays the background video: loadVideo creates
 * it, and it is released on pause, when the view is destroyed and before each replacement, so at
 * most one player is held. The embedded YouTube view is added as a lifecycle observer when the
 * view is created and removed when it is destroyed, together with the single cue listener kept in
 * youTubeListener.
 */
package play.me.hihello.app.presentation.ui.cards.details

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import play.me.hihello.app.helpers.core.colorResource
import play.me.hihello.app.helpers.core.iconResource
import play.me.hihello.app.helpers.core.isValid
import play.me.hihello.app.helpers.core.phoneLabelResource
import play.me.hihello.app.helpers.core.setTextOrHide
import play.me.hihello.app.helpers.core.setTextOrShow
import play.me.hihello.app.helpers.activity.showError
import play.me.hihello.app.helpers.activity.showMessage
import play.me.hihello.app.helpers.ui.loadAvatar
import play.me.hihello.app.helpers.ui.loadLogo
import play.me.hihello.app.helpers.livedata.observeWith
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.context.GlobalContext
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.ProfileHeaderView
import play.me.hihello.app.presentation.ui.custom.RoundedColorSwatch
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.models.VideoModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel

@SuppressWarnings("TooManyFunctions")
class CardDetailsFragment : BaseFragment(R.layout.activity_card_details) {

    /**
     * Resolved lazily on first access. It is internal so that YouTubeLinkClickListener can pass
     * taps to it.
     */
    internal val viewModel by lazy {
        getViewModel<CardDetailsViewModel>()
    }
    /**
     * The cast requires the host to be MainActivity. Kotlin's lazy keeps the result of the first
     * access, including null, so a null found then is never retried.
     */
    private val mainViewModel by lazy { activity?.let { (it as MainActivity).viewModel } }
    /**
     * The one cue listener registered on the YouTube view, kept so it can be removed when another
     * card is shown or the view is destroyed.
     */
    private var youTubeListener: AbstractYouTubePlayerListener? = null

    /**
     * Koin's global container, used here only to resolve the video data source factory.
     */
    private val scope = GlobalContext.get()
    /**
     * Data source factory given to every ExtractorMediaSource built in loadVideo. It is resolved
     * on the first video load.
     */
    private val videoCache: CacheDataSourceFactory by lazy { scope.get<CacheDataSourceFactory>() }

    /**
     * The current background video player, or null when none exists. Every path that drops it
     * first removes playerListener and then releases it.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * A single listener instance, added to each new player and removed before that player is
     * released.
     */
    private val playerListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The video view is only forced visible once the player is ready. Until then it keeps
            // whatever visibility showVideo gave it.
            if (playbackState == Player.STATE_READY) {
                view?.findViewById<PlayerView>(R.id.cardDetailsVideo)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Registers one observer per view model stream, and each callback passes its value to the
     * matching render method.
     */
    override fun observeViewModel() {
        viewModel.cardData.observeWith(this) {
            showCard(it)
        }
        viewModel.errorData.observeWith(this) {
            // Errors are shown only while the fragment is attached to an activity. Otherwise the
            // value is dropped.
            activity?.let { fragmentActivity ->
                showError(fragmentActivity, it)
            }
        }
        viewModel.videoData.observeWith(this) {
            showVideo(it)
        }
        viewModel.closeData.observeWith(this) {
            showErrorAndClose()
        }
        // Card updates are forwarded only if the host was available when observers were set up.
        // Otherwise they are never observed.
        mainViewModel?.cardUpdates?.observeWith(this) {
            viewModel.onCardEvent(it)
        }
    }

    /**
     * The back press runs even when no message could be shown. Both steps do nothing when the
     * fragment is detached.
     */
    private fun showErrorAndClose() {
        activity?.let {
            showMessage(it, R.string.card_details_critical_error)
        }
        activity?.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onOptionsItemSelected would not receive the edit and options menu items.
        setHasOptionsMenu(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The same release as in onPause. The safe calls do nothing when onPause already set
        // player to null.
        player?.removeListener(playerListener)
        player?.release()
        player = null
        // Undoes the addObserver in onViewCreated, so the YouTube view stops following the
        // fragment lifecycle.
        lifecycle.removeObserver(requireView().findViewById<YouTubePlayerView>(R.id.youtubePlayer))
        youTubeListener?.let {
            requireView().findViewById<YouTubePlayerView>(R.id.youtubePlayer)?.removeYouTubePlayerListener(it)
        }
        youTubeListener = null
    }

    /**
     * Both actions go to the view model. The superclass result is returned for every item, handled
     * or not.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Edit receives the activity, which may be null, while options receive the fragment
            // itself.
            R.id.action_edit_card -> viewModel.onEditClick(activity)
            R.id.action_detail_options -> viewModel.onOptionsClick(this)
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Stops the background video by releasing the player. Nothing in onResume recreates it; a new
     * player comes only from the next loadVideo call.
     */
    override fun onPause() {
        super.onPause()
        viewModel.onPause()
        player?.removeListener(playerListener)
        player?.release()
        player = null
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered against the fragment's lifecycle rather than the view's lifecycle.
        // onDestroyView removes it.
        lifecycle.addObserver(requireView().findViewById<YouTubePlayerView>(R.id.youtubePlayer))
        // Nothing loads without an activity or arguments. If the argument is missing, the id
        // passed to loadCard is null.
        activity?.let {
            arguments?.let { args ->
                viewModel.loadCard(args.getString(EXTRA_CARD_MODEL_ID), it)
            }
        }
    }

    /**
     * Applies the model's container visibility and then hands its uri to loadVideo. An invalid uri
     * leaves any current player running.
     */
    private fun showVideo(model: VideoModel) {
        view?.findViewById<PlayerView>(R.id.cardDetailsVideo)?.visibility =
            model.containerVisibility
        loadVideo(model.uri)
    }

    /**
     * Builds one email row. It is inflated against the container but not attached, so the
     * container's layout params apply, and it is then appended. The whole method does nothing once
     * the view is gone.
     */
    private fun addEmailField(email: String, label: String?, headerColor: Int) {
        view?.let { v ->
            val inflater = LayoutInflater.from(activity)
            val fieldView = inflater.inflate(
                R.layout.card_field_item,
                v.findViewById<LinearLayout>(R.id.cardFieldsContainer),
                false
            )
            // The icon is tinted white and drawn on a swatch in the card's color. The other field
            // builders repeat this styling.
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
                .setImageResource(R.drawable.ic_email_24dp)
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setColorFilter(
                ContextCompat.getColor(
                    v.findViewById<LinearLayout>(R.id.cardFieldsContainer).context,
                    R.color.white
                )
            )
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setSwatchColor(
                colorResource(headerColor))
            fieldView.findViewById<TextView>(R.id.txtCardFieldName).text = email
            // The label may be null and is passed to setTextOrShow as is.
            fieldView.findViewById<TextView>(R.id.txtCardFieldType).setTextOrShow(label)
            // A tap passes the email address to the view model.
            fieldView.setOnClickListener { viewModel.onEmailClick(email) }
            v.findViewById<LinearLayout>(R.id.cardFieldsContainer).addView(fieldView)
        }
    }

    /**
     * The icon is chosen from the label through iconResource, and the type line is always hidden.
     * A tap opens uri, which may differ from the displayed text.
     */
    private fun addUrlField(uri: String, text: String, label: String, headerColor: Int) {
        view?.let { v ->
            val inflater = LayoutInflater.from(activity)
            val fieldView = inflater.inflate(
                R.layout.card_field_item,
                v.findViewById<LinearLayout>(R.id.cardFieldsContainer),
                false
            )
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
                .setImageResource(iconResource(label))
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setColorFilter(
                ContextCompat.getColor(
                    v.findViewById<LinearLayout>(R.id.cardFieldsContainer).context,
                    R.color.white
                )
            )
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setSwatchColor(
                colorResource(headerColor))
            fieldView.findViewById<TextView>(R.id.txtCardFieldName).text = text
            fieldView.findViewById<TextView>(R.id.txtCardFieldType).visibility = View.GONE
            fieldView.setOnClickListener { viewModel.onUrlClick(uri) }
            v.findViewById<LinearLayout>(R.id.cardFieldsContainer).addView(fieldView)
        }
    }

    /**
     * The !! assumes that isValid returns false for a null uri.
     */
    private fun loadVideo(uri: Uri?) {
        if (uri.isValid()) {
            // The media source is built before the old player is released. If building it throws,
            // the current player is kept.
            val mediaSource: ExtractorMediaSource = ExtractorMediaSource
                .Factory(videoCache)
                .createMediaSource(uri!!)
            // The previous player is detached and released before the field is replaced.
            player?.removeListener(playerListener)
            player?.release()
            // The new player is muted and loops its single source without end. It starts as soon
            // as prepare has buffered enough.
            player = ExoPlayerFactory.newSimpleInstance(context)
            player?.volume = 0F
            player?.addListener(playerListener)
            view?.findViewById<PlayerView>(R.id.cardDetailsVideo)?.player = player
            player?.repeatMode = Player.REPEAT_MODE_ALL
            player?.prepare(mediaSource)
            player?.playWhenReady = true
        }
    }

    /**
     * e164 drives both actions, calls from a row tap and SMS from the second swatch, while display
     * is only shown. With a null label, the type line is left as it was inflated.
     */
    private fun addPhoneField(e164: String, display: String, label: String?, headerColor: Int) {
        view?.let { v ->
            val inflater = LayoutInflater.from(activity)
            val fieldView = inflater.inflate(
                R.layout.card_field_item,
                v.findViewById<LinearLayout>(R.id.cardFieldsContainer),
                false
            )
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
                .setImageResource(R.drawable.ic_phone_24dp)
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setColorFilter(
                ContextCompat.getColor(
                    v.findViewById<LinearLayout>(R.id.cardFieldsContainer).context,
                    R.color.white
                )
            )
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setSwatchColor(
                colorResource(headerColor))
            fieldView.findViewById<TextView>(R.id.txtCardFieldName).text = display
            if (label != null) {
                // The raw label is mapped to a string resource before it is shown.
                val fullLabel = getString(phoneLabelResource(label))
                fieldView.findViewById<TextView>(R.id.txtCardFieldType)
                    .setTextOrShow(fullLabel)
            }
            // Only phone rows make the second swatch visible, and here it carries the message
            // icon.
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField2).visibility =
                View.VISIBLE
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField2).setColorFilter(
                ContextCompat.getColor(
                    v.findViewById<LinearLayout>(R.id.cardFieldsContainer).context,
                    R.color.white
                )
            )
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField2)
                .setImageResource(R.drawable.ic_message_24dp)
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField2).setSwatchColor(
                colorResource(headerColor))
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField2)
                .setOnClickListener { viewModel.onSmsClick(e164) }
            fieldView.setOnClickListener { viewModel.onPhoneClick(e164) }
            v.findViewById<LinearLayout>(R.id.cardFieldsContainer).addView(fieldView)
        }
    }

    /**
     * Same row shape as an email row. A tap passes the address text to the view model.
     */
    private fun addAddressField(address: String, label: String, headerColor: Int) {
        view?.let { v ->
            val inflater = LayoutInflater.from(activity)
            val fieldView = inflater.inflate(
                R.layout.card_field_item,
                v.findViewById<LinearLayout>(R.id.cardFieldsContainer),
                false
            )
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
                .setImageResource(R.drawable.ic_location_24dp)
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setColorFilter(
                ContextCompat.getColor(
                    v.findViewById<LinearLayout>(R.id.cardFieldsContainer).context,
                    R.color.white
                )
            )
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setSwatchColor(
                colorResource(headerColor))
            fieldView.findViewById<TextView>(R.id.txtCardFieldName).text = address
            fieldView.findViewById<TextView>(R.id.txtCardFieldType).setTextOrShow(label)
            fieldView.setOnClickListener { viewModel.onAddressClick(address) }
            v.findViewById<LinearLayout>(R.id.cardFieldsContainer).addView(fieldView)
        }
    }

    /**
     * Notes allow up to 20 lines of text and hide the type line.
     */
    private fun addNoteField(note: String, headerColor: Int) {
        view?.let { v ->
            val inflater = LayoutInflater.from(activity)
            val fieldView = inflater.inflate(
                R.layout.card_field_item,
                v.findViewById<LinearLayout>(R.id.cardFieldsContainer),
                false
            )
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
                .setImageResource(R.drawable.ic_notes_24dp)
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setColorFilter(
                ContextCompat.getColor(
                    v.findViewById<LinearLayout>(R.id.cardFieldsContainer).context,
                    R.color.white
                )
            )
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setSwatchColor(
                colorResource(headerColor))
            fieldView.findViewById<TextView>(R.id.txtCardFieldName).text = note
            fieldView.findViewById<TextView>(R.id.txtCardFieldName)
                .maxLines = 20
            fieldView.findViewById<TextView>(R.id.txtCardFieldType).visibility =
                View.GONE
            // These two calls override the white-on-color styling set above, so notes show a black
            // icon on a transparent swatch.
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1)
                .setSwatchColor(android.R.color.transparent)
            fieldView.findViewById<RoundedColorSwatch>(R.id.imgCardField1).setColorFilter(
                Color.BLACK
            )
            // Notes do nothing when tapped
            fieldView.setOnClickListener(NoOpClickListener)
            v.findViewById<LinearLayout>(R.id.cardFieldsContainer).addView(fieldView)
        }
    }

    /**
     * Does nothing when the view is gone. For example, a card with no avatar uri fills the media
     * container with its card color and hides the profile image.
     */
    private fun showCard(model: CardModel) {
        view?.let { v ->
            if (model.avatar?.imageUri == null) {
                v.findViewById<ConstraintLayout>(R.id.imageAndVideoContainer)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            v.findViewById<ImageView>(R.id.imgProfile).context, colorResource(
                                model.color
                            )
                        )
                    )
                v.findViewById<ImageView>(R.id.imgProfile).visibility = View.GONE
            } else {
                loadAvatar(
                    v.findViewById(R.id.imgProfile),
                    model.avatar?.imageUri
                )
            }
            // invalidate asks the header to redraw with the new model.
            v.findViewById<ProfileHeaderView>(R.id.profileHeaderView).apply {
                setCardModel(model)
                invalidate()
            }
            // The logo uri may be null, and both logo views are passed to loadLogo.
            val logoImage = model.logo?.uri
            loadLogo(
                v.findViewById(R.id.imgLogo),
                v.findViewById(R.id.imgSquareLogo),
                logoImage
            )
            v.findViewById<TextView>(R.id.txtDisplayName)
                .setTextOrHide(model.displayName)
            v.findViewById<TextView>(R.id.txtTitle)
                .setTextOrHide(model.title)
            v.findViewById<TextView>(R.id.txtCompany)
                .setTextOrHide(model.company)
            v.findViewById<TextView>(R.id.txtHeadline)
                .setTextOrHide(model.headline)
            // Clearing first means each new card value replaces the rows instead of adding to
            // them. Rows are then added in a fixed order: phones, emails, addresses, URLs, notes.
            v.findViewById<LinearLayout>(R.id.cardFieldsContainer)
                .removeAllViews()
            for (phone in model.phones) {
                addPhoneField(phone.e164, phone.display, phone.label, model.color)
            }
            for (email in model.emails) {
                addEmailField(email.text, email.label, model.color)
            }
            for (address in model.addresses) {
                addAddressField(address.text, address.label, model.color)
            }
            for (url in model.urls) {
                addUrlField(url.uri, url.text, url.label, model.color)
            }
            for (note in model.notes) {
                addNoteField(note.text, model.color)
            }
            // Without a YouTube video the whole section is hidden. With one, the open-link button
            // and the embedded player both use it.
            val yt = model.youtubeVideo
            if (yt != null) {
                v.findViewById<ImageView>(R.id.btnOpenYoutubeLink)
                    .setOnClickListener(YouTubeLinkClickListener(yt, fragment = this))
                v.findViewById<ConstraintLayout>(R.id.youtubeContainer).visibility =
                    View.VISIBLE
                // The listener of the card shown before is replaced, so one stays registered.
                v.findViewById<YouTubePlayerView>(R.id.youtubePlayer).run {
                    youTubeListener?.let { removeYouTubePlayerListener(it) }
                    addYouTubePlayerListener(VideoCueListener(yt.id).also { youTubeListener = it })
                }
            } else {
                v.findViewById<ConstraintLayout>(R.id.youtubeContainer).visibility =
                    View.GONE
            }
        }
    }

    /**
     * Once the embedded player is ready, cues the video at 0 seconds without starting playback.
     */
    private class VideoCueListener(private val youtubeId: String) :
        AbstractYouTubePlayerListener() {
        override fun onReady(youTubePlayer: YouTubePlayer) {
            youTubePlayer.cueVideo(youtubeId, 0F)
        }
    }

    companion object {
        /**
         * The argument key read in onViewCreated. The caller must store the card id under it.
         */
        private const val EXTRA_CARD_MODEL_ID = "extra:card_model_id"
    }
}
