package play.me.hihello.app.presentation.ui.contacts.swipe

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.repository.ContactRepository
import play.me.hihello.app.presentation.ui.models.ContactSwipeModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel

/** The pages of the swipe screen and the contact of the page shown. */
class ContactCardViewModel(private val repository: ContactRepository) : ViewModel() {

    val swipeModel = MutableLiveData<ContactSwipeModel>()
    val contact = MutableLiveData<ContactModel>()

    private var contacts = mapOf<String, ContactModel>()
    private var position = 0

    fun load(model: ContactSwipeModel) {
        swipeModel.value = model
        position = model.currentPosition
        viewModelScope.launch {
            (repository.getContacts() as? FirebaseSuccess)?.let { result -> contacts = result.value.associateBy { it.id } }
            updatePosition(position)
        }
    }

    fun updatePosition(position: Int) {
        this.position = position
        swipeModel.value?.contactIds?.getOrNull(position)?.let { contacts[it] }?.let { contact.value = it }
    }

    /** Turns to [model]'s page when it is one of the pages, or shows it again when it is the one shown. */
    fun selectContact(model: ContactModel) {
        contacts = contacts + (model.id to model)
        val ids = swipeModel.value?.contactIds ?: return
        val index = ids.indexOf(model.id)
        if (index == position) contact.value = model
        else if (index >= 0) swipeModel.value = ContactSwipeModel(ids, index)
    }
}
