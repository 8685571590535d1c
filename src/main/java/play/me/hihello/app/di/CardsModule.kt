/*
 * Registers with Koin the view models for the main screen and the card screens, along with two
 * singletons: a CacheDataSourceFactory and an AppUpdateManager built from the application context.
 * Each get() is resolved by type from the loaded modules when a view model is created. Every
 * constructor parameter type must therefore have a definition somewhere, or creating that view
 * model fails at run time.
 */
package play.me.hihello.app.di

import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import play.me.hihello.app.presentation.ui.cards.color.CardColorViewModel
import play.me.hihello.app.presentation.ui.cards.details.CardDetailsViewModel
import play.me.hihello.app.presentation.ui.cards.edit.CardEditViewModel
import play.me.hihello.app.presentation.ui.cards.index.CardsViewModel
import play.me.hihello.app.presentation.ui.cards.swipe.CardSwipeViewModel
import play.me.hihello.app.presentation.ui.main.MainViewModel

/** The main screen and the cards: their view models, the video players' cache and the app-update service. */
val cardsModule = module {
    single { CacheDataSourceFactory() }
    single { AppUpdateManagerFactory.create(androidContext()) }
    viewModel { MainViewModel(androidContext(), get(), get(), get(), get(), get()) }
    viewModel { CardsViewModel(get()) }
    viewModel { CardSwipeViewModel(get()) }
    viewModel { CardDetailsViewModel(androidContext(), get()) }
    viewModel { CardEditViewModel(androidContext(), get(), get()) }
    viewModel { CardColorViewModel() }
}
