/*
 * Registers with Koin the view models for the contact and exchange screens, plus one
 * ContactListOptions built from the application context. The viewModel definitions give each
 * screen its own instance tied to that screen's lifecycle. Each get() fills one constructor
 * argument by its type from the loaded modules, so the number of get() calls must match each
 * constructor.
 */
package play.me.hihello.app.di

import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import play.me.hihello.app.presentation.ui.contacts.details.ContactDetailsViewModel
import play.me.hihello.app.presentation.ui.contacts.edit.ContactEditViewModel
import play.me.hihello.app.presentation.ui.contacts.groups.ContactGroupsViewModel
import play.me.hihello.app.presentation.ui.contacts.index.ContactListOptions
import play.me.hihello.app.presentation.ui.contacts.index.ContactListOptionsViewModel
import play.me.hihello.app.presentation.ui.contacts.index.ContactsViewModel
import play.me.hihello.app.presentation.ui.contacts.queue.ContactQueueViewModel
import play.me.hihello.app.presentation.ui.contacts.swipe.ContactCardViewModel
import play.me.hihello.app.presentation.ui.exchange.contact.ExchangeContactViewModel

/** Contacts and exchange: their view models and the contact list options. */
val contactsModule = module {
    // A single, so one ContactListOptions instance is shared by every consumer for the life of the
    // app process.
    single { ContactListOptions(androidContext()) }
    viewModel { ContactsViewModel(get(), get()) }
    viewModel { ContactGroupsViewModel(androidContext(), get(), get()) }
    viewModel { ContactListOptionsViewModel(get()) }
    viewModel { ContactCardViewModel(get()) }
    viewModel { ContactDetailsViewModel(get(), get(), get()) }
    viewModel { ContactEditViewModel(androidContext(), get(), get()) }
    viewModel { ContactQueueViewModel(androidContext(), get()) }
    viewModel { ExchangeContactViewModel(androidContext(), get(), get()) }
}
