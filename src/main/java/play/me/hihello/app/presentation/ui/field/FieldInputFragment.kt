/*
 * Lets the user type one value for a field of the type given in the arguments, on behalf of the
 * card or contact edit screen that hosts it. That host's view model, used as a CardEditPresenter,
 * does the work: onViewCreated calls init and setFieldType, each edit goes to validateField, and
 * the add button or keyboard "done" goes to addField. Answers come back through three streams:
 * fieldInput configures the input, fieldValid toggles the add button, and fieldAdded closes the
 * screen. Under any other host the presenter is null and every such call is skipped.
 */
package play.me.hihello.app.presentation.ui.field

import android.os.Bundle
import android.text.Selection
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.Toolbar

import play.me.hihello.app.helpers.activity.hideKeyboard
import play.me.hihello.app.helpers.ui.onEditorAction
import play.me.hihello.app.helpers.ui.onTextChanged
import play.me.hihello.app.helpers.ui.setPrefix
import play.me.hihello.app.helpers.ui.showKeyboard
import play.me.hihello.app.helpers.ui.textOf
import play.me.hihello.app.helpers.livedata.observeWith
import play.me.hihello.app.helpers.viewmodel.CardEditPresenter

import kotlinx.android.synthetic.main.fragment_field_input.*

import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.cards.edit.CardEditActivity
import play.me.hihello.app.presentation.ui.contacts.edit.ContactEditActivity
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.HelloAppBarLayout
import play.me.hihello.app.presentation.ui.models.FieldInputModel
import play.me.hihello.app.presentation.ui.models.FieldTypeModel

class FieldInputFragment : BaseFragment(R.layout.fragment_field_input) {

    // Shared with whichever edit activity hosts this fragment.
    private val presenter: CardEditPresenter? by lazy {
        when (activity) {
            is CardEditActivity -> (activity as CardEditActivity).viewModel
            is ContactEditActivity -> (activity as ContactEditActivity).viewModel
            else -> null
        }
    }
    /**
     * Read lazily from the arguments, and null when there are none or the key is missing.
     */
    private val fieldType by lazy {
        arguments?.getParcelable<FieldTypeModel>(FIELD_INPUT_TYPE_EXTRA)
    }

    companion object {
        private const val FIELD_INPUT_TYPE_EXTRA = "extra:field_type_model"
    }

    private fun setupToolbar() {
        activity?.let {
            // The toolbar belongs to the host's layout; if no app bar with this id is found,
            // nothing is changed.
            it.findViewById<HelloAppBarLayout>(R.id.editAppBarContainer)?.let { appBarLayout ->
                appBarLayout.findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.edit_field_input_title)
                appBarLayout.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back_purple)
                appBarLayout.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
                    activity?.onBackPressed()
                }
            }
        }
    }

    private fun setupInput() {
        // Starts disabled. Only fieldValid from the presenter can enable it.
        btnFieldAdd.isEnabled = false
        btnFieldAdd.setOnClickListener {
            presenter?.addField(txtFieldEditText.textOf(), fieldType)
        }
        // Every edit is revalidated, and the result arrives through fieldValid.
        txtFieldEditText.onTextChanged { presenter?.validateField(it, fieldType) }
        // The keyboard's "done" action submits the field like the add button.
        txtFieldEditText.onEditorAction(EditorInfo.IME_ACTION_DONE) {
            presenter?.addField(txtFieldEditText.textOf(), fieldType)
        }
        txtFieldEditText.showKeyboard()
    }

    /**
     * Each presenter stream may itself be null, and is then not observed.
     */
    override fun observeState() {
        presenter?.let { p ->
            p.fieldInput?.observeWith(this) { bindFieldInput(it) }
            p.fieldValid?.observeWith(this) { btnFieldAdd.isEnabled = it }
            // Goes back twice: past this input screen and the screen below it.
            p.fieldAdded?.observeWith(this) { activity?.onBackPressed().also { activity?.onBackPressed() } }
        }
    }

    /**
     * Hides the keyboard that setupInput opened, once the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let { hideKeyboard(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupInput()
        setupToolbar()
        // init takes the field type even when it is null. setFieldType below is called only when
        // the argument is present.
        presenter?.init(activity, fieldType)
        arguments?.getParcelable<FieldTypeModel>(FIELD_INPUT_TYPE_EXTRA)?.let {
            presenter?.setFieldType(it)
        }
    }

    /**
     * Both headers format the same headerRes string into their own templates.
     */
    private fun bindFieldInput(model: FieldInputModel) {
        txtFieldHeader.text = getString(R.string.edit_input_header, getString(model.headerRes))
        txtFieldTextInput.helperText = getString(model.helperRes)
        txtFieldEditText.setPrefix(model.prefix)
        txtFieldEditText.inputType = model.inputType
        txtFieldEditText.maxLines = model.maxLines
        txtFieldExistingHeader.text = getString(R.string.edit_field_existing_header, getString(model.headerRes))
        // The model's drawable goes on the left side only; the other three sides are cleared with
        // 0.
        txtFieldEditText.setCompoundDrawablesWithIntrinsicBounds(model.drawable, 0, 0, 0)
        // Moves the cursor to the end of the text as it stands after the settings above, for
        // example to 1 when one character is present. Empty or null text puts it at 0.
        Selection.setSelection(txtFieldEditText.text, txtFieldEditText.text?.length ?: 0)
    }
}
