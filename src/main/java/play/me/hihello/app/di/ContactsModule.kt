package play.me.hihello.app.di

import org.koin.dsl.module

/** Contacts and exchange: their view models. */
val contactsModule = module {
}
