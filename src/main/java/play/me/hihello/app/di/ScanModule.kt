package play.me.hihello.app.di

import org.koin.dsl.module

/** Card scanning, the widget and push messages: their view models and services. */
val scanModule = module {
}
