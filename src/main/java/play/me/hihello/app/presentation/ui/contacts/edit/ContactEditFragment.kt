/*
 * Lets the user edit one contact and sends every change to the view model of the hosting
 * ContactEditActivity. Each contact emission from that view model redraws the screen. Header
 * fields are rewritten, and the phone, email, address, URL and note rows are thrown away and
 * inflated again, each with listeners that report edits, label picks and deletions. A muted,
 * looping video player exists only between onResume and onPause, so video loaded while paused has
 * no player. View-model events start photo, gallery and camera activities through the host
 * activity. The camera permission result is handled under request code 1.
 */
package play.me.hihello.app.presentation.ui.contacts.edit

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
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.material.floatingactionbutton.FloatingActionButton

import play.me.hihello.app.R.id as ViewIds
import play.me.hihello.app.helpers.ui.loadAvatar
import play.me.hihello.app.helpers.ui.loadLogo
import play.me.hihello.app.helpers.livedata.observeWith
import play.me.hihello.app.helpers.core.ColorMapper
import play.me.hihello.app.helpers.activity.hideKeyboard
import play.me.hihello.app.helpers.core.isValid
import play.me.hihello.app.helpers.activity.navigate
import play.me.hihello.app.helpers.ui.onTextChanged
import play.me.hihello.app.helpers.ui.setOnLabelSelected
import play.me.hihello.app.helpers.ui.setTextIfChanged
import play.me.hihello.app.helpers.ui.text

import kotlinx.android.synthetic.main.editable_field_item.view.*

import org.koin.android.ext.android.inject

import play.me.hihello.app.R
import play.me.hihello.app.data.models.api.identity.CardDataModel
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.custom.ProfileHeaderView
import play.me.hihello.app.presentation.ui.custom.RoundedColorSwatch
import play.me.hihello.app.presentation.ui.models.VideoModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel

class ContactEditFragment : BaseFragment(R.layout.fragment_contact_edit) {

  /**
   * The value comes from casting the host activity, and lazy keeps the first result for the whole
   * fragment instance. Every use goes through ?., so while this is null each forwarded edit or
   * lifecycle call does nothing.
   */
  private val presenter by lazy {
    (activity as ContactEditActivity?)?.viewModel
  }

  /**
   * Injected by Koin and handed to ExtractorMediaSource.Factory in loadVideo, so the video is read
   * through this data source factory.
   */
  private val videoCache: CacheDataSourceFactory by inject()

  /**
   * Non-null only between onResume and onPause, because onResume creates it and onPause releases
   * it and clears it.
   */
  private var player: SimpleExoPlayer? = null

  /**
   * Keeps the video view hidden until there is a frame to show. The bound VideoModel may make it
   * visible earlier.
   */
  private val playerListener = object : Player.EventListener {

    override fun onPlayerStateChanged(
      playWhenReady: Boolean,
      playbackState: Int
    ) {
      if (playbackState == Player.STATE_READY) {
        // requireView throws when there is no view. onPause removes this listener before it
        // releases the player, which stops callbacks from a released player.
        requireView().findViewById<PlayerView>(ViewIds.cardEditVideo).visibility = View.VISIBLE
      }
    }
  }

  // region View Setup

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)

    // The listeners look up views with requireView, so they must be set up here, after inflation,
    // and not in onCreate.
    setupListeners()

    setupToolbar()
  }

  override fun onPause() {
    super.onPause()

    presenter?.onScreenPaused()

    // The listener is detached before release, and the field is then cleared. After this,
    // loadVideo's player?. calls do nothing, and it gives the PlayerView a null player.
    player?.removeListener(playerListener)
    player?.release()
    player = null
  }

  override fun onResume() {
    super.onResume()

    // A new player is built on every resume. Volume 0 keeps playback silent.
    player = ExoPlayerFactory.newSimpleInstance(context)?.apply {
      volume = 0f
      addListener(playerListener)
    }

    // The player is created before the presenter is told about the resume. loadVideo only attaches
    // and prepares whatever player holds at the moment it runs.
    presenter?.onScreenResumed()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The FAB belongs to the activity, so it outlives this view. It is hidden here and shown again
    // on the next bindContactFields.
    activity?.findViewById<FloatingActionButton>(ViewIds.btnAddInformationFAB)?.hide()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    // Only request code 1 is handled, and any other code is ignored. An empty grantResults, as
    // from a cancelled request, matches neither branch, so nothing happens.
    when (requestCode) {
      1 -> {
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          presenter?.onCameraPermissionGranted()
        } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
          // If the permission is denied and shouldShowRequestPermissionRationale returns false,
          // the dialog offering the app settings is shown. When a rationale could be shown, the
          // denial is left alone.
          if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showCameraPermissionDialog()
          }
        }
        return
      }
    }
  }

  private fun setupListeners() {
    // Only scrolling upward (scrollY below oldScrollY) hides the keyboard. Scrolling down leaves
    // it open.
    requireView().findViewById<NestedScrollView>(ViewIds.contactEditScrollView).setOnScrollChangeListener(View.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
      if (scrollY < oldScrollY) {
        activity?.hideKeyboard()
      }
    })
    // This field is hidden every time the view is created, whatever the layout says.
    requireView().findViewById<EditText>(ViewIds.edtIdentityName).visibility = View.GONE
    requireView().findViewById<ImageView>(ViewIds.imgLogo).setOnClickListener {
      showLogoSourceDialog()
    }
    requireView().findViewById<ImageView>(ViewIds.imgIdentityPhoto).setOnClickListener {
      // The presenter gets both the activity and this fragment.
      presenter?.onPhotoClicked(activity, this)
    }
    // The arrow button and the full-name text both flip between the single full name and the
    // separate name parts.
    requireView().findViewById<ImageView>(ViewIds.btnNameFields).setOnClickListener {
      toggleNameFields()
    }
    requireView().findViewById<TextView>(ViewIds.txtFullName).setOnClickListener {
      toggleNameFields()
    }
    // The in-list button and the activity's FAB do the same thing. Both go to the field-type
    // chooser in the edit nav host, popping back to editFragment first.
    requireView().findViewById<ConstraintLayout>(ViewIds.btnAddField).setOnClickListener {
      navigate(
        navHostResId = R.id.editNavHostFragment,
        startDestinationResIdToPopTo = R.id.editFragment,
        destinationId = R.id.actionEditToFieldTypeChooser
      )
    }
    activity?.findViewById<FloatingActionButton>(ViewIds.btnAddInformationFAB)?.setOnClickListener {
      navigate(
        navHostResId = R.id.editNavHostFragment,
        startDestinationResIdToPopTo = R.id.editFragment,
        destinationId = R.id.actionEditToFieldTypeChooser
      )
    }
    // Each name part reports through updateName with only its own named argument. Company and
    // title share updateCompany in the same way.
    requireView().findViewById<EditText>(ViewIds.edtPrefix).onTextChanged {
      presenter?.updateName(
        prefix = it
      )
    }
    requireView().findViewById<EditText>(ViewIds.edtFirstName).onTextChanged {
      presenter?.updateName(
        first = it
      )
    }
    requireView().findViewById<EditText>(ViewIds.edtMiddleName).onTextChanged {
      presenter?.updateName(
        middle = it
      )
    }
    requireView().findViewById<EditText>(ViewIds.edtLastName).onTextChanged {
      presenter?.updateName(
        last = it
      )
    }
    requireView().findViewById<EditText>(ViewIds.edtSuffix).onTextChanged {
      presenter?.updateName(
        suffix = it
      )
    }
    requireView().findViewById<EditText>(ViewIds.edtCompany).onTextChanged {
      presenter?.updateCompany(
        company = it
      )
    }
    requireView().findViewById<EditText>(ViewIds.edtTitleCompany).onTextChanged {
      presenter?.updateCompany(
        title = it
      )
    }
    requireView().findViewById<EditText>(ViewIds.edtHeadline).onTextChanged {
      presenter?.updateHeadline(
        it
      )
    }
  }

  private fun setupToolbar() {
    // Every lookup is null-safe. Without an activity or the app bar, the toolbar is left as it is.
    activity?.let {
      it.findViewById<HelloAppBarLayout>(ViewIds.editAppBarContainer)
        ?.let { appBarLayout ->
          appBarLayout.findViewById<Toolbar>(ViewIds.toolbar).title = activity?.getString(R.string.edit_contact_toolbar_title)
          appBarLayout.findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.ic_x_purple)
          appBarLayout.findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            activity?.onBackPressed()
          }
        }
    }
  }

  // endregion

  override fun observeViewModel() {
    // Every contact emission rebuilds the whole form through populateContact.
    presenter?.contactLiveData()?.observeWith(this) {
      populateContact(it)
    }
  }

  override fun observeNavigation() {
    presenter?.photoRequestEvents()?.observeWith(this) {
      startPhotoRequest(it)
    }
    presenter?.galleryRequestEvents()?.observeWith(this) {
      startGalleryRequest(it)
    }
    presenter?.cameraRequestEvents()?.observeWith(this) {
      startCameraRequest(it)
    }
    presenter?.nameMissingEvents()?.observeWith(this) {
      // This toggles rather than expands, so a missing name collapses the name parts if they are
      // already open.
      toggleNameFields()
    }
    presenter?.videoLiveData()?.observeWith(this) {
      bindVideo(it)
    }
  }

  // region populate

  private fun populateContact(contactModelV2: ContactModel) {
    // The header is bound first. Then all rows are removed and inflated again in a fixed order:
    // phones, emails, addresses, URLs, notes. Each new row gets new listeners tied to the model
    // object from this emission.
    bindContactFields(contactModelV2)
    requireView().findViewById<LinearLayout>(ViewIds.contactEditFieldsContainer).removeAllViews()
    contactModelV2.phones.forEach { addPhoneField(it) }
    contactModelV2.emails.forEach { addEmailField(it) }
    contactModelV2.addresses.forEach { addAddressField(it) }
    contactModelV2.urls.forEach { addUrlField(it) }
    contactModelV2.notes.forEach { addNoteField(it) }
  }

  private fun bindContactFields(contactModelV2: ContactModel) {
    // The FAB tint and the add-field swatch at the bottom both use ColorMapper.colorRes of the
    // contact's color, so they always match.
    activity?.findViewById<FloatingActionButton>(ViewIds.btnAddInformationFAB)?.backgroundTintList = ContextCompat.getColorStateList(
      requireContext(),
      ColorMapper.colorRes(contactModelV2.color)
    )
    activity?.findViewById<FloatingActionButton>(ViewIds.btnAddInformationFAB)?.show()
    requireView().findViewById<TextView>(ViewIds.txtFullName).text = contactModelV2.displayName
    // A null name part shows as an empty field. Company, title and headline are passed to
    // setTextIfChanged as they are.
    requireView().findViewById<EditText>(ViewIds.edtPrefix).setTextIfChanged(contactModelV2.name.prefix ?: "")
    requireView().findViewById<EditText>(ViewIds.edtFirstName).setTextIfChanged(contactModelV2.name.given ?: "")
    requireView().findViewById<EditText>(ViewIds.edtMiddleName).setTextIfChanged(contactModelV2.name.middle ?: "")
    requireView().findViewById<EditText>(ViewIds.edtLastName).setTextIfChanged(contactModelV2.name.family ?: "")
    requireView().findViewById<EditText>(ViewIds.edtSuffix).setTextIfChanged(contactModelV2.name.suffix ?: "")
    requireView().findViewById<EditText>(ViewIds.edtCompany).setTextIfChanged(contactModelV2.company)
    requireView().findViewById<EditText>(ViewIds.edtTitleCompany).setTextIfChanged(contactModelV2.title)
    requireView().findViewById<EditText>(ViewIds.edtHeadline).setTextIfChanged(contactModelV2.headline)
    requireView().findViewById<ImageView>(ViewIds.imgIdentityPhoto).loadAvatar(contactModelV2.avatar?.imageUri)
    // The model is set first and then invalidate is called, so the header redraws with the new
    // contact.
    requireView().findViewById<ProfileHeaderView>(ViewIds.editProfileHeaderView).setContactModelV2(contactModelV2)
    requireView().findViewById<ProfileHeaderView>(ViewIds.editProfileHeaderView).invalidate()
    // The round logo view and the square logo view are both passed in, with ic_logo_empty for a
    // contact that has no logo.
    requireView().findViewById<ImageView>(ViewIds.imgLogo).loadLogo(
      requireView().findViewById(ViewIds.imgSquareLogo),
      contactModelV2.logo?.uri,
      R.drawable.ic_logo_empty
    )
    requireView().findViewById<RoundedColorSwatch>(ViewIds.imgAddField).setSwatchColor(ColorMapper.colorRes(contactModelV2.color))
    requireView().findViewById<RoundedColorSwatch>(ViewIds.imgAddField).invalidate()
  }

  private fun addPhoneField(phone: ContactModel.Phone) {

    // The row is inflated with the container as parent, which gives it the right layout params,
    // but it is not attached. The addView at the end attaches it once every listener is in place.
    val container = requireView().findViewById<LinearLayout>(ViewIds.contactEditFieldsContainer)

    // Inflate the separate XML file into the container
    val fieldItem = LayoutInflater.from(activity).inflate(
      R.layout.editable_field_item,
      requireView().findViewById<LinearLayout>(ViewIds.contactEditFieldsContainer),
      false
    )

    fieldItem.edtFieldItemTitle.run {
      inputType = InputType.TYPE_CLASS_PHONE
      setSingleLine(true)
    }
    fieldItem.imgFieldItem.setImageResource(R.drawable.ic_phone_24dp)
    // The display text goes in before the TextWatcher is added, so filling the row does not call
    // updatePhone.
    fieldItem.edtFieldItemTitle.setTextIfChanged(phone.display)

    // Add spinner

    val phoneLabel = mutableListOf<String>()

    // The spinner list has "no label" at index 0, then one entry per Phone.Label value in
    // declaration order. For example, three enum values give four entries.
    phoneLabel.add(fieldItem.context.getString(R.string.field_type_no_label))

    CardDataModel.Details.Phone.Label.values().forEach {
      phoneLabel.add(fieldItem.context.getString(ColorMapper.phoneLabelRes(it.value)))
    }

    // The selection is found by display string through adapter.getPosition, which returns the
    // first match. A null label selects the "no label" entry.
    val selectedFieldLabel = phone.label?.let { fieldItem.context.getString(ColorMapper.phoneLabelRes(it)) }
                               ?: fieldItem.context.getString(R.string.field_type_no_label)

    val adapter = ArrayAdapter(
      fieldItem.context,
      R.layout.hello_spinner_item,
      phoneLabel.toList()
    )
    // The closed spinner uses hello_spinner_item, and the open dropdown uses the platform's simple
    // layout.
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    fieldItem.spinnerFieldItem.adapter = adapter
    fieldItem.spinnerFieldItem.setSelection(
      adapter.getPosition(
        selectedFieldLabel
      )
    )
    // Phone, email and address rows show the spinner. URL and note rows leave its visibility as
    // the layout defines it.
    fieldItem.spinnerFieldItem.visibility = View.VISIBLE

    // While focused the field shows the e164 form with the cursor at the end, and the display form
    // otherwise; a number the user typed stays as typed. A swap that changes the text also fires
    // the watcher below, so updatePhone gets whichever form is showing.
    fieldItem.edtFieldItemTitle.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
      val shown = fieldItem.edtFieldItemTitle.text.toString()
      if (hasFocus && shown == phone.display) {
        fieldItem.edtFieldItemTitle.setTextIfChanged(phone.e164)
        fieldItem.edtFieldItemTitle.setSelection(phone.e164.length)
      } else if (!hasFocus && shown == phone.e164) {
        fieldItem.edtFieldItemTitle.setTextIfChanged(phone.display)
      }
    }

    fieldItem.edtFieldItemTitle.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // Only the text is sent here. Label changes go through updatePhoneLabel below. Both pass
        // the phone object captured when this row was built.
        presenter?.updatePhone(
          phone,
          s.toString()
        )
      }

      override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
      ) {
      }

      override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
      ) {
      }
    })

    fieldItem.imgDeleteFieldItem.setOnClickListener {
      // This handler only tells the presenter. The row stays in the container until
      // populateContact rebuilds it.
      presenter?.deleteField(phone)
    }

    fieldItem.spinnerFieldItem.setOnLabelSelected {
      presenter?.updatePhoneLabel(
        phone,
        it
      )
    }

    container.addView(fieldItem)
  }

  private fun addEmailField(email: ContactModel.Email) {

    val container = requireView().findViewById<LinearLayout>(ViewIds.contactEditFieldsContainer)

    // Inflate the separate XML file into the container
    val fieldItem = LayoutInflater.from(activity).inflate(
      R.layout.editable_field_item,
      requireView().findViewById<LinearLayout>(ViewIds.contactEditFieldsContainer),
      false
    )

    fieldItem.edtFieldItemTitle.run {
      // Email rows are single-line with the email keyboard variation, and the text is set before
      // the watcher is attached.
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
      setSingleLine(true)
    }
    fieldItem.imgFieldItem.setImageResource(R.drawable.ic_email_24dp)
    fieldItem.edtFieldItemTitle.setTextIfChanged(email.text)

    // Add spinner

    val emailLabel = mutableListOf<String>()
    emailLabel.add(fieldItem.context.getString(R.string.field_type_no_label))
    CardDataModel.Details.Email.Label.values().forEach {
      emailLabel.add(fieldItem.context.getString(ColorMapper.emailLabelRes(it.value)))
    }

    // The label resolves to its display string. A null label falls back to the "no label" entry,
    // as for phones.
    val selectedFieldLabel = email.label?.let {
                               ColorMapper.emailLabelRes(it)
                             }?.let {
                               fieldItem.context.getString(it)
                             }
                               ?: fieldItem.context.getString(R.string.field_type_no_label)

    val adapter = ArrayAdapter(
      fieldItem.context,
      R.layout.hello_spinner_item,
      emailLabel.toList()
    )
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    fieldItem.spinnerFieldItem.adapter = adapter
    fieldItem.spinnerFieldItem.setSelection(
      adapter.getPosition(
        selectedFieldLabel
      )
    )
    fieldItem.spinnerFieldItem.visibility = View.VISIBLE

    fieldItem.edtFieldItemTitle.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // Unlike phones, email sends the text and the label together. The label is the spinner's
        // selected display string, cast from the adapter's String items.
        presenter?.updateEmail(
          email,
          s.toString(),
          fieldItem.spinnerFieldItem.selectedItem as String
        )
      }

      override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
      ) { }

      override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
      ) { }
    })

    fieldItem.imgDeleteFieldItem.setOnClickListener {
      presenter?.deleteField(email)
    }

    // A label change sends the field's current text with the new label, so the presenter always
    // gets both values.
    fieldItem.spinnerFieldItem.setOnLabelSelected {
      presenter?.updateEmail(
        email,
        fieldItem.edtFieldItemTitle.text(),
        it
      )
    }

    container.addView(fieldItem)
  }

  private fun addAddressField(address: ContactModel.Address) {

    val container = requireView().findViewById<LinearLayout>(ViewIds.contactEditFieldsContainer)

    // Inflate the separate XML file into the container
    val fieldItem = LayoutInflater.from(activity).inflate(
      R.layout.editable_field_item,
      requireView().findViewById<LinearLayout>(ViewIds.contactEditFieldsContainer),
      false
    )

    fieldItem.edtFieldItemTitle.run {
      // Postal-address keyboard, with each word capitalised, on a single line.
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or
          InputType.TYPE_TEXT_FLAG_CAP_WORDS
      setSingleLine(true)
    }
    fieldItem.imgFieldItem.setImageResource(R.drawable.ic_location_24dp)
    fieldItem.edtFieldItemTitle.setTextIfChanged(address.text)

    // Add spinner

    val addressLabel = mutableListOf<String>()
    addressLabel.add(fieldItem.context.getString(R.string.field_type_no_label))
    CardDataModel.Details.Address.Label.values().forEach {
      addressLabel.add(fieldItem.context.getString(ColorMapper.addressLabelRes(it.value)))
    }

    val selectedFieldLabel =
      address.label?.let {
        ColorMapper.addressLabelRes(it)
      }?.let {
        fieldItem.context.getString(it)
      }
        ?: fieldItem.context.getString(R.string.field_type_no_label)

    val adapter = ArrayAdapter(
      fieldItem.context,
      R.layout.hello_spinner_item,
      addressLabel.toList()
    )
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    fieldItem.spinnerFieldItem.adapter = adapter
    fieldItem.spinnerFieldItem.setSelection(
      adapter.getPosition(
        selectedFieldLabel
      )
    )
    fieldItem.spinnerFieldItem.visibility = View.VISIBLE

    fieldItem.edtFieldItemTitle.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        // Works like email: the text and the selected label string go to updateAddress together,
        // from both the watcher and the spinner.
        presenter?.updateAddress(
          address,
          s.toString(),
          fieldItem.spinnerFieldItem.selectedItem as String
        )
      }

      override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
      ) {
      }

      override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
      ) {
      }
    })

    fieldItem.imgDeleteFieldItem.setOnClickListener {
      presenter?.deleteField(address)
    }

    fieldItem.spinnerFieldItem.setOnLabelSelected {
      presenter?.updateAddress(
        address,
        fieldItem.edtFieldItemTitle.text(),
        it
      )
    }

    container.addView(fieldItem)
  }

  private fun addUrlField(url: ContactModel.Url) {

    val container = requireView().findViewById<LinearLayout>(ViewIds.contactEditFieldsContainer)

    // Inflate the separate XML file into the container
    val fieldItem = LayoutInflater.from(activity).inflate(
      R.layout.editable_field_item,
      requireView().findViewById<LinearLayout>(ViewIds.contactEditFieldsContainer),
      false
    )

    fieldItem.edtFieldItemTitle.run {
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
      setSingleLine(true)
    }
    // URL rows have no label picker. The label only chooses the icon, through
    // ColorMapper.urlIconRes.
    fieldItem.imgFieldItem.setImageResource(ColorMapper.urlIconRes(url.label))
    fieldItem.edtFieldItemTitle.setTextIfChanged(url.uri)

    fieldItem.edtFieldItemTitle.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        presenter?.updateUrl(
          url,
          s.toString()
        )
      }

      override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
      ) {
      }

      override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
      ) {
      }
    })

    fieldItem.imgDeleteFieldItem.setOnClickListener {
      presenter?.deleteField(url)
    }

    container.addView(fieldItem)
  }

  private fun addNoteField(note: ContactModel.Note) {

    val container = requireView().findViewById<LinearLayout>(ViewIds.contactEditFieldsContainer)

    // Inflate the separate XML file into the container
    val fieldItem = LayoutInflater.from(activity).inflate(
      R.layout.editable_field_item,
      requireView().findViewById<LinearLayout>(ViewIds.contactEditFieldsContainer),
      false
    )

    fieldItem.edtFieldItemTitle.run {
      // Notes capitalise sentences and allow multi-line input. With horizontal scrolling off, the
      // text wraps, and the field grows to at most 10 lines.
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
          InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
      maxLines = 10
      setHorizontallyScrolling(false)
    }
    fieldItem.imgFieldItem.setImageResource(R.drawable.ic_notes_24dp)
    fieldItem.edtFieldItemTitle.setTextIfChanged(note.text)

    fieldItem.edtFieldItemTitle.addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        presenter?.updateNote(
          note,
          s.toString()
        )
      }

      override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
      ) {
      }

      override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
      ) {
      }
    })

    fieldItem.imgDeleteFieldItem.setOnClickListener {
      presenter?.deleteField(note)
    }

    container.addView(fieldItem)
  }

  private fun bindVideo(video: VideoModel) {
    // The container visibility comes from the model. The player listener also sets it to VISIBLE
    // once playback reaches STATE_READY.
    requireView().findViewById<PlayerView>(ViewIds.cardEditVideo).setVisibility(
      video.containerVisibility
    )

    loadVideo(video.uri)
  }

  private fun loadVideo(uri: Uri?) {
    // The uri!! below relies on this isValid check. When the check fails, the view's player is not
    // touched and nothing is prepared.
    if (uri.isValid()) {

      // The current player is attached, which may be null while paused. All later player?. calls
      // then do nothing.
      requireView().findViewById<PlayerView>(ViewIds.cardEditVideo).player = this@ContactEditFragment.player

      val videoSource = ExtractorMediaSource.Factory(videoCache)
        .createMediaSource(uri!!)

      // The video loops without end and starts as soon as it is ready. It stays muted from
      // onResume.
      player?.repeatMode = Player.REPEAT_MODE_ALL

      player?.prepare(videoSource)

      player?.playWhenReady = true
    }

  }

  // endregion

  // region Launch other apps

  private fun startPhotoRequest(intent: Intent) = activity?.startActivityForResult(
    intent,
    ContactEditActivity.PHOTO_REQUEST_CODE
  )

  /**
   * These start from the activity, so results arrive in ContactEditActivity's onActivityResult and
   * not in this fragment. The photo, camera and gallery results are told apart by their request
   * codes.
   */
  private fun startCameraRequest(intent: Intent) = activity?.startActivityForResult(
    intent,
    ContactEditActivity.CAMERA_REQUEST_CODE
  )

  private fun startGalleryRequest(intent: Intent) = activity?.startActivityForResult(
    intent,
    ContactEditActivity.GALLERY_REQUEST_CODE
  )

  // endregion

  // region Alerts

  private fun showLogoSourceDialog() {
    // The dialog is only built while the fragment is attached to an activity.
    activity?.let {
      val builder = AlertDialog.Builder(
        it
      )
      builder.setTitle(R.string.edit_logo_dialog_title)
      builder.setItems(
        R.array.general_image_source
      ) { dialogInterface: DialogInterface, which: Int ->
        when (which) {
          // Item 0 opens the gallery picker for the logo. Item 1 passes null to onLogoUriChanged.
          // Any other index does nothing.
          0 -> presenter?.pickLogoFromGallery(activity)
          1 -> presenter?.onLogoUriChanged(null)
          else -> {
          }
        }
      }
      // Its handler is empty. The button only closes the dialog, which AlertDialog does by
      // default.
      builder.setPositiveButton(
        R.string.dismiss_cancel
      ) { _, _ ->

      }

      builder.create().show()
    }
  }

  /**
   * Shown only after a camera denial with no rationale to show. "Open" goes to the system settings
   * page for this app, and "Cancel" just closes the dialog.
   */
  private fun showCameraPermissionDialog() {
    activity?.let {
      val builder = AlertDialog.Builder(
        it
      )
      builder.setMessage(
        R.string.onboarding_enable_camera_in_settings
      )
      builder.setPositiveButton(
        R.string.dismiss_open
      ) { _, _ ->
        openAppSettings()
      }
      builder.setNegativeButton(
        R.string.dismiss_cancel
      ) { _, _ ->

      }

      builder.create().show()
    }
  }

  private fun openAppSettings() {
    Intent().also { intent ->
      intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
      // Builds a package: URI from the activity's package name.
      // Settings.ACTION_APPLICATION_DETAILS_SETTINGS expects that form.
      val uri = Uri.fromParts(
        "package",
        activity?.packageName,
        null
      )
      intent.data = uri
      // Fragment.startActivity throws if the fragment is not attached.
      startActivity(intent)
    }
  }

  // endregion

  // region toggles

  private fun toggleNameFields() {
    // Only GONE counts as collapsed. Any other visibility of the name parts is treated as expanded
    // and leads to the collapse branch.
    if (requireView().findViewById<ConstraintLayout>(ViewIds.nameComponents).visibility == View.GONE) {
      requireView().findViewById<TextView>(ViewIds.txtFullName).visibility = View.GONE
      requireView().findViewById<ConstraintLayout>(ViewIds.nameComponents).visibility = View.VISIBLE
    } else {
      // The presenter hears about a collapse only, and before the views swap. Expanding sends it
      // nothing.
      presenter?.onNameCollapsed()

      requireView().findViewById<TextView>(ViewIds.txtFullName).visibility = View.VISIBLE
      requireView().findViewById<ConstraintLayout>(ViewIds.nameComponents).visibility = View.GONE
    }
    // The selected state flips on every call, so the button's look follows the expand and collapse
    // branches one step at a time.
    requireView().findViewById<ImageView>(ViewIds.btnNameFields).isSelected = !requireView().findViewById<ImageView>(ViewIds.btnNameFields).isSelected
  }

  // endregion

  companion object
}
