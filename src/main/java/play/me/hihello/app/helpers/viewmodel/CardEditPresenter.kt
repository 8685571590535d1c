package play.me.hihello.app.helpers.viewmodel

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.Navigation
import play.me.hihello.app.R
import play.me.hihello.app.helpers.livedata.fire
import play.me.hihello.app.presentation.ui.field.FieldType
import play.me.hihello.app.presentation.ui.models.FieldInputModel
import play.me.hihello.app.presentation.ui.models.FieldTypeModel

/**
 * What the field screens (type chooser, input) need of the edit screen's view model, for a card
 * and for a contact alike. The implementation adds the field to what it edits in [addField] and
 * then fires [fieldAdded], which takes the user back past both field screens.
 */
interface CardEditPresenter {
    val fieldInput: MutableLiveData<FieldInputModel>
    /** Whether the text typed is a valid field: the add button's state. */
    val fieldValid: MutableLiveData<Boolean>
    val fieldAdded: MutableLiveData<Unit>
    val fieldTypeList: MutableLiveData<List<FieldTypeModel>>

    fun fieldTypes(): LiveData<List<FieldTypeModel>> = fieldTypeList

    fun loadFieldTypes() {
        fieldTypeList.value = FieldType.values().map { it.model }
    }

    fun selectFieldType(activity: FragmentActivity?, type: FieldTypeModel) {
        val controller = activity?.let { Navigation.findNavController(it, R.id.editNavHostFragment) }
        if (controller?.currentDestination?.id == R.id.fieldTypeChooserFragment) {
            controller.navigate(R.id.actionFieldTypeToInput, bundleOf("extra:field_type_model" to type))
        }
    }

    fun init(activity: FragmentActivity?, type: FieldTypeModel?) {
        fieldValid.value = false
    }

    fun setFieldType(type: FieldTypeModel) {
        fieldInput.value = FieldType.of(type).input
    }

    fun validateField(text: String, type: FieldTypeModel?) {
        fieldValid.value = type != null && FieldType.of(type).isValid(text)
    }

    /** Adds a valid field of [type] with [text]; invalid text is left in the input. */
    fun addField(text: String, type: FieldTypeModel?) {
        val fieldType = type?.let { FieldType.of(it) }?.takeIf { it.isValid(text) } ?: return
        addField(fieldType, text.trim())
        fieldAdded.fire(Unit)
    }

    fun addField(type: FieldType, text: String)
}
