package play.me.hihello.app.di

import org.koin.dsl.module

/** Sharing, support and nearby exchange: their view models and services. */
val shareModule = module {
}
