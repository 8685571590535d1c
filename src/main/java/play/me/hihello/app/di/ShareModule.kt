/*
 * Registers the sharing, support and nearby-exchange objects with Koin. The bus, device repository
 * and tracker are singletons, while each view model is made per owner with its get() arguments
 * resolved by type.
 */
package play.me.hihello.app.di

import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.koin.androidApplication
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import play.me.hihello.app.bluetooth.DeviceRepository
import play.me.hihello.app.data.provider.EventTracker
import play.me.hihello.app.presentation.ui.share.app.ShareHiHelloViewModel
import play.me.hihello.app.presentation.ui.share.identity.ShareViewModel
import play.me.hihello.app.presentation.ui.support.SupportViewModel

/** Sharing, support and nearby exchange: their view models and services. */
val shareModule = module {
    // ServiceLocator.eventBus() resolves this same instance, so the Bluetooth services' posts
    // reach these view models.
    single { EventBus() }
    single { DeviceRepository() }
    single { EventTracker() }
    viewModel { ShareViewModel(androidApplication(), get(), get(), get()) }
    viewModel { ShareHiHelloViewModel(androidApplication(), get()) }
    viewModel { SupportViewModel(androidApplication(), get(), get()) }
}
