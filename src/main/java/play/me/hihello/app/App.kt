package play.me.hihello.app

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import play.me.hihello.app.data.service.HiHelloFirebaseMessagingService
import play.me.hihello.app.di.cardsModule
import play.me.hihello.app.di.contactsModule
import play.me.hihello.app.di.dataModule
import play.me.hihello.app.di.scanModule
import play.me.hihello.app.di.shareModule
import play.me.hihello.app.di.welcomeModule

/**
 * Starts Koin with the app's modules (the data layer and one module per area of screens) and makes the
 * notification channel that push messages use by default.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        if (GlobalContext.getOrNull() == null) {
            startKoin {
                androidContext(this@App)
                modules(dataModule, cardsModule, contactsModule, welcomeModule, shareModule, scanModule)
            }
        }
        HiHelloFirebaseMessagingService.createNotificationChannel(this)
    }
}
