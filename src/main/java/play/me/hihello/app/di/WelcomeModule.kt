package play.me.hihello.app.di

import org.koin.dsl.module

/** Launch, sign-in, onboarding and settings: their view models. */
val welcomeModule = module {
}
