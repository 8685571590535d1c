package play.me.hihello.app.di

import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import play.me.hihello.app.presentation.ui.scan.camera.CardScanViewModel
import play.me.hihello.app.presentation.ui.scan.info.ScanViewModel

/** Card scanning, the widget and push messages: their view models and services. */
val scanModule = module {
    viewModel { ScanViewModel(androidContext(), get()) }
    viewModel { CardScanViewModel(androidContext(), get(), get(), get()) }
}
