package play.me.hihello.app.di

import org.koin.dsl.module

/** The main screen and the cards: their view models. */
val cardsModule = module {
}
