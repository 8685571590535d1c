/*
 * Registers the launch, sign-in, onboarding and settings view models with Koin. None is a
 * singleton: each owning screen's ViewModelStore gets its own instance. Every get() is resolved by
 * the constructor parameter's type from the modules started with this one. A type that nobody
 * defines fails only when that view model is first requested.
 */
package play.me.hihello.app.di

import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import play.me.hihello.app.presentation.ui.create.CreateAccountViewModel
import play.me.hihello.app.presentation.ui.intro.IntroViewModel
import play.me.hihello.app.presentation.ui.login.LoginViewModel
import play.me.hihello.app.presentation.ui.onboarding.OnboardingViewModel
import play.me.hihello.app.presentation.ui.password.ResetPasswordViewModel
import play.me.hihello.app.presentation.ui.settings.SettingsViewModel
import play.me.hihello.app.presentation.ui.settings.address_book.AddressBookViewModel
import play.me.hihello.app.presentation.ui.settings.address_book.ManageAddressBooksViewModel
import play.me.hihello.app.presentation.ui.welcome.WelcomeViewModel

/** Launch, sign-in, onboarding and settings: their view models. */
val welcomeModule = module {
    viewModel { WelcomeViewModel(get(), get()) }
    // androidContext() hands in the Context given to Koin at start, not the screen's Activity.
    viewModel { IntroViewModel(androidContext()) }
    viewModel { LoginViewModel(androidContext(), get(), get()) }
    viewModel { CreateAccountViewModel(androidContext(), get(), get()) }
    viewModel { ResetPasswordViewModel(get()) }
    viewModel { OnboardingViewModel(androidContext(), get(), get(), get()) }
    viewModel { SettingsViewModel(get(), get(), get(), get()) }
    viewModel { AddressBookViewModel(androidContext()) }
    viewModel { ManageAddressBooksViewModel(androidContext(), get()) }
}
