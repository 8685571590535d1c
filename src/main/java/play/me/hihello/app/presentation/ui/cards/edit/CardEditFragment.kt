/*
 * Runs the card editing screen hosted by CardEditActivity, wiring each form widget to that
 * activity's CardEditViewModel and rendering what the view model publishes. Edits to name parts,
 * company, headline, color, field text, labels and deletions are pushed to the view model as they
 * happen. observeData subscribes to card, color, video, error and intent streams and redraws in
 * response. Each card emission rebuilds the field rows from scratch, so row listeners hold the
 * items of the latest card. A muted looping ExoPlayer exists only between onResume and onPause,
 * and photo, capture and logo flows are launched through the activity.
 */
package play.me.hihello.app.presentation.ui.cards.edit

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSmoothScroller

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.koin.core.context.GlobalContext

import kotlinx.android.synthetic.main.editable_field_item.view.*
import kotlinx.android.synthetic.main.fragment_card_edit.*

import play.me.hihello.app.helpers.core.addressLabelRes
import play.me.hihello.app.helpers.core.colorResOf
import play.me.hihello.app.helpers.core.emailLabelRes
import play.me.hihello.app.helpers.core.isValid
import play.me.hihello.app.helpers.activity.navigate
import play.me.hihello.app.helpers.ui.onItemSelected
import play.me.hihello.app.helpers.ui.onTextChanged
import play.me.hihello.app.helpers.core.phoneLabelRes
import play.me.hihello.app.helpers.ui.setTextValue
import play.me.hihello.app.helpers.ui.textOf
import play.me.hihello.app.helpers.core.urlIconRes
import play.me.hihello.app.helpers.ui.ColorPickerAdapter
import play.me.hihello.app.helpers.ui.ColorModel
import play.me.hihello.app.helpers.ui.loadAvatar
import play.me.hihello.app.helpers.ui.loadLogo
import play.me.hihello.app.helpers.livedata.subscribe

import play.me.hihello.app.R
import play.me.hihello.app.data.models.api.identity.CardDataModel
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.custom.ListSmoothScroller
import play.me.hihello.app.presentation.ui.models.VideoModel
import play.me.hihello.app.presentation.ui.models.v2.CardModel

class CardEditFragment : BaseFragment(R.layout.fragment_card_edit) {


    /**
     * Created in onResume and released and cleared in onPause, so it is null while the fragment is
     * paused; playVideo hands the view whatever value it holds at that moment.
     */
    private var player: SimpleExoPlayer? = null

    /**
     * Evaluated once on first use and then cached; the view model belongs to the hosting activity,
     * which must be a CardEditActivity or the cast throws. Every caller uses ?., so a null result
     * turns each presenter call into a no-op.
     */
    private val presenterLazy: Lazy<CardEditViewModel?> = lazy {
        activity?.let {
            (it as CardEditActivity).viewModel
        }
    }

    private fun getPresenter(): CardEditViewModel? = presenterLazy.value


    /**
     * Starts with no colors; bindColors attaches it to the picker and fills it through setColors,
     * and setupListeners installs its selection callback.
     */
    private val colorPickerAdapterLazy: Lazy<ColorPickerAdapter> = lazy {
        ColorPickerAdapter(emptyList())
    }

    private fun getColorPickerAdapter(): ColorPickerAdapter =
        colorPickerAdapterLazy.value

    /**
     * Built on first use with requireContext(), so first access must happen while the fragment is
     * attached. One scroller instance is reused for every scroll, and callers set targetPosition
     * before each startSmoothScroll.
     */
    private val colorScrollerLazy: Lazy<ListSmoothScroller> = lazy {
        ListSmoothScroller(requireContext())
    }

    private fun getColorScroller(): LinearSmoothScroller = colorScrollerLazy.value

    // The scope is resolved right away, the cache itself on first use
    private val videoCacheLazy: Lazy<CacheDataSourceFactory> = GlobalContext.get().let { scope ->
        lazy<CacheDataSourceFactory> {
            scope.get(CacheDataSourceFactory::class, null, null)
        }
    }

    /**
     * The first call triggers the lookup from the scope captured above; playVideo is the only
     * caller.
     */
    private fun getVideoCache(): CacheDataSourceFactory = videoCacheLazy.value

    /**
     * The video container is revealed only once the player reports STATE_READY, so nothing is
     * shown before it can play. The same instance is added in onResume and removed in onPause,
     * which lets removeListener find it.
     */
    private val playerListener = object : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (playbackState == Player.STATE_READY) {
                cardEditVideo.visibility = View.VISIBLE
            }
        }
    }

    // View Overrides
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // setupListeners reaches into the activity for the shared floating button and setupToolbar
        // into the activity's app bar, so both rely on the view and the activity being present,
        // which holds from here on.
        super.onViewCreated(view, savedInstanceState)

        setupListeners()
        setupToolbar()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only CAMERA_ACCESS_REQUEST_CODE is handled; any other code falls through with no action.
        when (requestCode) {
            CAMERA_ACCESS_REQUEST_CODE -> {
                // An empty result array, as after an interrupted request, is ignored.
                if (grantResults.isNotEmpty()) {
                    // Only the first result is read, so the request is expected to carry the
                    // camera permission alone. A denial where the rationale may still be shown
                    // does nothing, so the user can be asked again later.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        getPresenter()?.onCameraPermissionGranted()
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    ) {
                        // Permission has been permanently denied. Open dialog with option to go to settings
                        showCameraPermissionDialog()
                    }
                }
            }
        }
    }

    // Fragment Overrides
    override fun onResume() {
        super.onResume()
        // A fresh player is built on every resume; volume 0 keeps the looping card video silent.
        player = ExoPlayerFactory.newSimpleInstance(context)?.apply {
            volume = 0f
        }
        player?.run {
            addListener(playerListener)
        }
        // The player exists before the view model is told the screen resumed, so any video
        // published after this point finds a live player.
        getPresenter()?.resumeScreen()
    }

    override fun onPause() {
        super.onPause()

        // The view model is told first, then the listener is detached and the player released;
        // nulling the field afterward turns later player?. calls in playVideo into no-ops instead
        // of touching a released instance.
        getPresenter()?.pauseScreen()

        player?.run {
            removeListener(playerListener)
            release()
        }
        player = null

    }

    /**
     * The button belongs to the activity and outlives this view, so it is handled when the view
     * goes. bindCardFields tints it again and calls show() on every card.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val fab = activity?.findViewById<FloatingActionButton>(R.id.btnAddInformationFAB)
        fab?.hide()
    }

    // Fragment Internal Methods


    private fun setupToolbar() {

        // Returns early when the activity has no editAppBarContainer, leaving the toolbar
        // untouched.
        val appBar = activity?.findViewById<HelloAppBarLayout>(R.id.editAppBarContainer) ?: return

        appBar.findViewById<Toolbar>(R.id.toolbar).title = activity?.getString(R.string.edit_toolbar_title)
        appBar.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_x_purple)
        // The close icon routes through the activity's back handling, so it behaves like the
        // system back button.
        appBar.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
        }

    }

    private fun setupListeners() {

        // On a swatch tap the list scrolls that swatch into view, then the color value is
        // forwarded. The safe cast means that with no LinearLayoutManager set yet, only the scroll
        // is skipped.
        getColorPickerAdapter().setOnColorSelectedListener { color, position ->
            getColorScroller().targetPosition = position
            cardEditColorPicker.let {
                (it.layoutManager as? LinearLayoutManager)?.startSmoothScroll(getColorScroller())
            }
            getPresenter()?.selectColor(color.color)
        }

        // Tapping the logo opens a source chooser rather than a picker; see showLogoDialog.
        imgLogo.setOnClickListener {
            showLogoDialog()
        }

        imgIdentityPhoto.setOnClickListener {
            // The view model receives both the activity and this fragment and decides how the
            // photo is obtained.
            getPresenter()?.changeIdentityPhoto(activity, this)
        }

        // The expand button and the full-name label both toggle the same panel.
        btnNameFields.setOnClickListener {
            toggleNameFields()
        }

        txtFullName.setOnClickListener {
            toggleNameFields()
        }

        // The inline button and the activity's floating button trigger the same navigation action
        // to the field type chooser.
        btnAddField.setOnClickListener {
            navigate(
                this,
                R.id.editNavHostFragment,
                R.id.editFragment,
                R.id.actionEditToFieldTypeChooser
            )
        }

        // The floating button lives in the activity, so its click listener is set again each time
        // this view is created; onDestroyView only hides it.
        val fab = activity?.findViewById<FloatingActionButton>(R.id.btnAddInformationFAB)
        fab?.run {
            setOnClickListener {
                navigate(
                    this@CardEditFragment,
                    R.id.editNavHostFragment,
                    R.id.editFragment,
                    R.id.actionEditToFieldTypeChooser
                )
            }
        }

        // Identity Name
        edtIdentityName.onTextChanged {
            // Each text watcher forwards every change straight to the view model; no local state
            // is kept.
            getPresenter()?.updateIdentityName(it)
        }

        // Name Fields
        edtPrefix.onTextChanged {
            // Each name part is sent as a single named argument; the other parts are not passed.
            getPresenter()?.updateName(prefix = it)
        }

        edtFirstName.onTextChanged {
            getPresenter()?.updateName(given = it)
        }

        edtMiddleName.onTextChanged {
            getPresenter()?.updateName(middle = it)
        }

        edtLastName.onTextChanged {
            getPresenter()?.updateName(family = it)
        }

        edtSuffix.onTextChanged {
            getPresenter()?.updateName(suffix = it)
        }

        // Company Title
        edtCompany.onTextChanged {
            getPresenter()?.updateCompany(company = it)
        }

        edtTitleCompany.onTextChanged {
            getPresenter()?.updateCompany(title = it)
        }

        // Headline
        edtHeadline.onTextChanged {
            getPresenter()?.updateHeadline(it)
        }

    }

    override fun observeData() {
        // Three streams deliver intents to launch, one delivers errors, and three deliver screen
        // state to render.
        getPresenter()?.photoChooserRequests()?.subscribe(this) {
            startPhotoChooser(it)
        }

        getPresenter()?.editedPhotoRequests()?.subscribe(this) {
            startEditedPhotoPicker(it)
        }

        getPresenter()?.photoCaptureRequests()?.subscribe(this) {
            startPhotoCapture(it)
        }

        // Every error event flips the name panel, whatever its current state.
        getPresenter()?.errorEvents()?.subscribe(this) {
            toggleNameFields()
        }

        getPresenter()?.videoLiveData()?.subscribe(this) {
            bindVideo(it)
        }

        getPresenter()?.cardLiveData()?.subscribe(this) {
            bindCard(it)
        }

        getPresenter()?.colorsLiveData()?.subscribe(this) {
            bindColors(it)
        }
    }

    private fun bindCard(card: CardModel) {
        // The emitted card is written back into the view model with setCard before any view is
        // filled.
        getPresenter()?.setCard(card)
        bindCardFields(card)

        // All dynamic rows are dropped and rebuilt on every emission, grouped as phones, emails,
        // addresses, urls, then notes; an empty list adds no rows. Old rows go away with their
        // listeners, so each new listener holds an item from this card.
        cardEditFieldsContainer.removeAllViews()
        for (phone in card.phones) {
            addPhoneField(phone)
        }
        for (email in card.emails) {
            addEmailField(email)
        }
        for (address in card.addresses) {
            addAddressField(address)
        }
        for (url in card.urls) {
            addUrlField(url)
        }
        for (note in card.notes) {
            addNoteField(note)
        }
    }

    private fun bindCardFields(card: CardModel) {
        // The activity's floating button is tinted with the card color and shown again, since
        // onDestroyView hides it.
        val fab = activity?.findViewById<FloatingActionButton>(R.id.btnAddInformationFAB)
        fab?.run {
            backgroundTintList = ContextCompat.getColorStateList(
                requireContext(),
                colorResOf(card.color)
            )
            show()
        }

        txtFullName.text = card.displayName
        // Missing name parts are written as empty text, so a value from a previous card is
        // overwritten.
        edtPrefix.setTextValue(card.usersName.prefix ?: "")
        edtFirstName.setTextValue(card.usersName.given ?: "")
        edtMiddleName.setTextValue(card.usersName.middle ?: "")
        edtLastName.setTextValue(card.usersName.family ?: "")
        edtSuffix.setTextValue(card.usersName.suffix ?: "")
        edtIdentityName.setTextValue(card.identityName)
        edtCompany.setTextValue(card.company)
        edtTitleCompany.setTextValue(card.title)
        edtHeadline.setTextValue(card.headline)
        // An absent avatar or logo passes a null URI; loadLogo gets ic_logo_empty as its fallback
        // drawable.
        loadAvatar(imgIdentityPhoto, card.avatar?.imageUri)
        loadLogo(imgLogo, imgSquareLogo, card.logo?.uri, R.drawable.ic_logo_empty)

        // Both custom views receive the card and are invalidated so they redraw with its data and
        // color.
        editProfileHeaderView.run {
            setCardModel(card)
            invalidate()
        }

        imgAddField.run {
            setSwatchColor(colorResOf(card.color))
            invalidate()
        }

    }

    private fun bindVideo(video: VideoModel) {
        // Visibility comes from the model first; playerListener can later force it visible once
        // playback is ready.
        cardEditVideo.visibility = video.containerVisibility
        playVideo(video.uri)
    }

    private fun bindColors(colors: List<ColorModel>) {
        // A new layout manager is installed on every colors emission. After each layout pass it
        // looks up the first selected color in the view model's current list and smooth-scrolls
        // there. For example, if the list holds three colors and the second is selected, the
        // target is 1.
        cardEditColorPicker.layoutManager =
            object : LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false) {
                override fun onLayoutCompleted(state: RecyclerView.State?) {
                    super.onLayoutCompleted(state)
                    getPresenter()?.colorsLiveData()?.value?.let { colors ->
                        getColorScroller().targetPosition = colors.indexOf(getPresenter()?.colorsLiveData()?.value?.firstOrNull {
                            it.isSelected
                        })
                        cardEditColorPicker.let {
                            (it.layoutManager as? LinearLayoutManager)?.startSmoothScroll(getColorScroller())
                        }
                    }
                }
            }

        // The adapter is attached after the layout manager, then given the new list.
        cardEditColorPicker.adapter = getColorPickerAdapter()
        getColorPickerAdapter().setColors(colors)

    }
    ///////////////////////////////////////////////////////////////////////////
    // Photo Chooser
    ///////////////////////////////////////////////////////////////////////////

    private fun startPhotoChooser(intent: Intent) {
        // Launched from the activity, so the result is delivered to the activity's
        // onActivityResult rather than this fragment's.
        activity?.startActivityForResult(intent, 1)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Photo Capture
    ///////////////////////////////////////////////////////////////////////////

    private fun startPhotoCapture(intent: Intent) {
        // Like the chooser, launched from the activity, which tells the results apart by request
        // code.
        activity?.startActivityForResult(intent, 2)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Edited Photo
    ///////////////////////////////////////////////////////////////////////////

    private fun startEditedPhotoPicker(intent: Intent) {
        activity?.startActivityForResult(intent, 4)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Media
    ///////////////////////////////////////////////////////////////////////////

    private fun playVideo(uri: Uri) {
        // URIs that fail isValid are ignored, leaving any earlier playback and the view's player
        // untouched.
        if (uri.isValid()) {
            // The view is given the current player here; if this runs while paused, that is null.
            cardEditVideo.player = player

            // Media is read through the cached data source factory, so repeated plays can reuse
            // data already fetched.
            val videoSource = ExtractorMediaSource.Factory(getVideoCache()).createMediaSource(uri)

            player?.run {
                // REPEAT_MODE_ALL loops the video; prepare followed by playWhenReady starts
                // playback once data is ready, which in turn fires playerListener.
                repeatMode = Player.REPEAT_MODE_ALL
            }

            player?.prepare(videoSource)

            player?.playWhenReady = true
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal Methods
    ///////////////////////////////////////////////////////////////////////////

    private fun showCameraPermissionDialog() {
        // Does nothing unless attached to an activity. The positive button opens system settings;
        // the negative one only closes the dialog.
        activity?.run {
            val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
            dialogBuilder.setMessage(R.string.onboarding_enable_camera_in_settings)
            dialogBuilder.setPositiveButton(R.string.dismiss_open, DialogInterface.OnClickListener { _, _ ->
                openAppSettings()
            })
            dialogBuilder.setNegativeButton(R.string.dismiss_cancel, DialogInterface.OnClickListener { _, _ -> })
            dialogBuilder.create().show()
        }
    }

    private fun showLogoDialog() {
        activity?.run {
            val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
            dialogBuilder.setTitle(R.string.edit_logo_dialog_title)
            // Items are read by position: 0 asks the view model to pick a new logo and 1 clears
            // the logo by passing null, while any other position does nothing. The order must
            // match the general_image_source array.
            dialogBuilder.setItems(R.array.general_image_source,
                DialogInterface.OnClickListener { _, which ->
                    when (which) {
                        0 -> {
                            getPresenter()?.pickLogo(activity)
                        }
                        1 -> {
                            getPresenter()?.setLogoUri(null)
                        }
                    }
                }
            )
            // The cancel action is set as the positive button and only dismisses.
            dialogBuilder.setPositiveButton(R.string.dismiss_cancel, DialogInterface.OnClickListener { _, _ -> })
            dialogBuilder.create().show()
        }
    }

    private fun toggleNameFields() {
        // The visibility of nameComponents decides direction: GONE expands, anything else
        // collapses.
        if (nameComponents.visibility == View.GONE) {
            txtFullName.visibility = View.GONE
            nameComponents.visibility = View.VISIBLE
        } else {
            // The view model is notified only on collapse, before the summary label reappears.
            getPresenter()?.onNameFieldsCollapsed()
            txtFullName.visibility = View.VISIBLE
            nameComponents.visibility = View.GONE
        }
        // Flipped on every toggle, so it marks the expanded state as long as the button starts
        // unselected with the panel collapsed.
        btnNameFields.isSelected = !btnNameFields.isSelected
    }

    private fun openAppSettings() {
        val intent = Intent()
        // The package URI, package:<this app's package>, targets this app's details page in system
        // settings.
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", activity?.packageName, null)
        startActivity(intent)
    }

    private fun addPhoneField(item: CardModel.Phone) {
        // Inflated without attaching, so the row is fully configured before addView appends it at
        // the end of the container.
        val newFieldItemView = LayoutInflater.from(activity)
                .inflate(R.layout.editable_field_item, cardEditFieldsContainer, false)


        newFieldItemView.apply {
            edtFieldItemTitle.inputType = InputType.TYPE_CLASS_PHONE
            edtFieldItemTitle.run { setSingleLine(true) }
            imgFieldItem.setImageResource(R.drawable.ic_phone_24dp)
            edtFieldItemTitle.setTextValue(item.display)
        }

        // Spinner entries are the no-label text at position 0, then one string per enum label in
        // declaration order. With enum labels A and B the list is [no label, A, B], and a card
        // labelled B selects position 2, matched by its display string.
        val labels = mutableListOf<String>()
        labels.add(newFieldItemView.context.getString(R.string.field_type_no_label))
        CardDataModel.Details.Phone.Label.values().forEach {
            labels.add(newFieldItemView.context.getString(it.value.phoneLabelRes))
        }

        // A null label selects the no-label entry.
        val spinnerItemText = item.label?.run {
            newFieldItemView.context.getString(this.phoneLabelRes)
        } ?: newFieldItemView.context.getString(R.string.field_type_no_label)

        val adapter = ArrayAdapter<String>(
            newFieldItemView.context,
            R.layout.hello_spinner_item,
            labels.toList()
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        newFieldItemView.spinnerFieldItem.adapter = adapter
        newFieldItemView.spinnerFieldItem.setSelection(adapter.getPosition(spinnerItemText))
        newFieldItemView.spinnerFieldItem.visibility = View.VISIBLE

        newFieldItemView.edtFieldItemTitle.run {
            // The focused field shows the E.164 form, the unfocused one the display form; a number
            // the user typed stays as typed.
            setOnFocusChangeListener { _, hasFocus ->
                val shown = newFieldItemView.edtFieldItemTitle.text.toString()
                // For example, with display "(555) 010-0200" and e164 "+15550100200", focusing
                // swaps in the E.164 text with the cursor at its end, and blurring while the text
                // still equals it swaps back.
                if (hasFocus && shown == item.display) {
                    newFieldItemView.edtFieldItemTitle.setTextValue(item.e164)
                    newFieldItemView.edtFieldItemTitle.setSelection(item.e164.length)
                } else if (!hasFocus && shown == item.e164) {
                    newFieldItemView.edtFieldItemTitle.setTextValue(item.display)
                }
            }

            // The initial text is set before this watcher is added, so filling the row does not
            // report an edit; later edits go to updateFieldText without a label.
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    getPresenter()?.updateFieldText(item, editable.toString())
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
            })
        }

        newFieldItemView.imgDeleteFieldItem.setOnClickListener {
            getPresenter()?.deleteField(item)
        }

        // A phone label change goes through updateFieldLabel with the spinner callback's value,
        // unlike email and address rows, which resend text and label together.
        newFieldItemView.spinnerFieldItem.onItemSelected {
            getPresenter()?.updateFieldLabel(item, it)
        }
        cardEditFieldsContainer.addView(newFieldItemView)
    }

    private fun addEmailField(item: CardModel.Email) {

        val newFieldItemView = LayoutInflater.from(activity)
            .inflate(R.layout.editable_field_item, cardEditFieldsContainer, false)

        newFieldItemView.apply {
            edtFieldItemTitle.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            edtFieldItemTitle.run { setSingleLine(true) }
            imgFieldItem.setImageResource(R.drawable.ic_email_24dp)
            edtFieldItemTitle.setTextValue(item.text)
        }

        val labels = mutableListOf<String>()
        labels.add(newFieldItemView.context.getString(R.string.field_type_no_label))
        CardDataModel.Details.Email.Label.values().forEach {
            labels.add(newFieldItemView.context.getString(it.value.emailLabelRes))
        }

        val spinnerItemText = item.label?.run {
            newFieldItemView.context.getString(this.emailLabelRes)
        } ?: newFieldItemView.context.getString(R.string.field_type_no_label)

        val adapter = ArrayAdapter<String>(
            newFieldItemView.context,
            R.layout.hello_spinner_item,
            labels.toList()
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        newFieldItemView.spinnerFieldItem.adapter = adapter
        newFieldItemView.spinnerFieldItem.setSelection(adapter.getPosition(spinnerItemText))
        newFieldItemView.spinnerFieldItem.visibility = View.VISIBLE

        newFieldItemView.edtFieldItemTitle.run {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // Text edits also send the spinner's current string as the label; the cast
                    // holds because the adapter only holds strings.
                    getPresenter()?.updateFieldText(item, editable.toString(), newFieldItemView.spinnerFieldItem.selectedItem as String)
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
            })
        }

        newFieldItemView.imgDeleteFieldItem.setOnClickListener {
            getPresenter()?.deleteField(item)
        }

        // A label change resends the current text together with the new label.
        newFieldItemView.spinnerFieldItem.onItemSelected { newLabel ->
            getPresenter()?.updateFieldText(item, newFieldItemView.edtFieldItemTitle.textOf(), newLabel)
        }

        cardEditFieldsContainer.addView(newFieldItemView)
    }

    private fun addAddressField(item: CardModel.Address) {

        val newFieldItemView = LayoutInflater.from(activity)
            .inflate(R.layout.editable_field_item, cardEditFieldsContainer, false)

        newFieldItemView.apply {
            // Capitalised words with the postal address variation, while single line keeps an
            // address on one row.
            edtFieldItemTitle.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS or
                            InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
            edtFieldItemTitle.run { setSingleLine(true) }
            imgFieldItem.setImageResource(R.drawable.ic_location_24dp)
            edtFieldItemTitle.setTextValue(item.text)
        }

        val labels = mutableListOf<String>()
        labels.add(newFieldItemView.context.getString(R.string.field_type_no_label))
        CardDataModel.Details.Address.Label.values().forEach {
            labels.add(newFieldItemView.context.getString(it.value.addressLabelRes))
        }

        val spinnerItemText = item.label?.run {
            newFieldItemView.context.getString(this.addressLabelRes)
        } ?: newFieldItemView.context.getString(R.string.field_type_no_label)

        val adapter = ArrayAdapter<String>(
            newFieldItemView.context,
            R.layout.hello_spinner_item,
            labels.toList()
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        newFieldItemView.spinnerFieldItem.adapter = adapter
        newFieldItemView.spinnerFieldItem.setSelection(adapter.getPosition(spinnerItemText))
        newFieldItemView.spinnerFieldItem.visibility = View.VISIBLE

        newFieldItemView.edtFieldItemTitle.run {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // As with emails, text and the selected label string are always reported
                    // together.
                    getPresenter()?.updateFieldText(item, editable.toString(), newFieldItemView.spinnerFieldItem.selectedItem as String)
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
            })
        }

        newFieldItemView.imgDeleteFieldItem.setOnClickListener {
            getPresenter()?.deleteField(item)
        }

        newFieldItemView.spinnerFieldItem.onItemSelected { newLabel ->
            getPresenter()?.updateFieldText(item, newFieldItemView.edtFieldItemTitle.textOf(), newLabel)
        }

        cardEditFieldsContainer.addView(newFieldItemView)
    }

    private fun addUrlField(item: CardModel.Url) {

        val newFieldItemView = LayoutInflater.from(activity)
            .inflate(R.layout.editable_field_item, cardEditFieldsContainer, false)

        newFieldItemView.apply {
            edtFieldItemTitle.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
            edtFieldItemTitle.run { setSingleLine(true) }
            // The icon depends on the url's label. No spinner is set up, so the row's spinner
            // keeps the layout's own visibility and the label cannot be changed here.
            imgFieldItem.setImageResource(urlIconRes(item.label))
            edtFieldItemTitle.setTextValue(item.uri)
        }

        newFieldItemView.edtFieldItemTitle.run {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // Only text is reported; the label is not sent.
                    getPresenter()?.updateFieldText(item, editable.toString())
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
            })
        }

        newFieldItemView.imgDeleteFieldItem.setOnClickListener {
            getPresenter()?.deleteField(item)
        }

        cardEditFieldsContainer.addView(newFieldItemView)
    }

    private fun addNoteField(item: CardModel.Note) {

        val newFieldItemView = LayoutInflater.from(activity)
                .inflate(R.layout.editable_field_item, cardEditFieldsContainer, false)

        newFieldItemView.apply {
            // The multi-line IME flag, ten max lines and disabled horizontal scrolling let note
            // text wrap and grow to ten visible lines.
            edtFieldItemTitle.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE or
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            edtFieldItemTitle.run {
                setMaxLines(10)
                setHorizontallyScrolling(false)
            }
            imgFieldItem.setImageResource(R.drawable.ic_notes_24dp)
            edtFieldItemTitle.setTextValue(item.text)
        }

        newFieldItemView.edtFieldItemTitle.run {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    getPresenter()?.updateFieldText(item, editable.toString())
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }
            })
        }

        newFieldItemView.imgDeleteFieldItem.setOnClickListener {
            getPresenter()?.deleteField(item)
        }

        cardEditFieldsContainer.addView(newFieldItemView)
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out the answer to the camera permission
         * request.
         */
        const val CAMERA_ACCESS_REQUEST_CODE = 1
    }
}
