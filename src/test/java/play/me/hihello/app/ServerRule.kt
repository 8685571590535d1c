package play.me.hihello.app

import android.os.Looper
import backend.Server
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import play.me.hihello.app.data.models.Success
import play.me.hihello.app.data.repository.AuthRepository
import play.me.hihello.app.di.API_BASE_URL_PROPERTY
import play.me.hihello.app.di.dataModule

/**
 * The server replacement for one Robolectric test: `@get:Rule val server = ServerRule()`.
 * Before the test it starts the server on a free port, points the app's API at it (the
 * api.base.url property) and starts Koin with [dataModule] unless the Application already has;
 * after it, it stops Koin and the server and forgets the sign-in service's accounts.
 *
 * Put data in through the app's own path: `server.signUp()` signs a new user in, then
 * `server.call { get<CardRepository>().addCard(card) }` runs repository calls as that user. What the
 * server keeps is in `server.backend.account(uid)`. A job that answers on the main thread after a
 * server call needs `server.waitFor { condition }`.
 */
class ServerRule : ExternalResource() {

    val backend = Server()
    private var users = 0

    override fun before() {
        FirebaseAuth.reset()
        System.setProperty(API_BASE_URL_PROPERTY, backend.start())
        if (GlobalContext.getOrNull() == null) {
            startKoin { androidContext(RuntimeEnvironment.getApplication()); modules(dataModule) }
        }
    }

    override fun after() {
        stopKoin()
        backend.stop()
        System.clearProperty(API_BASE_URL_PROPERTY)
        FirebaseAuth.reset()
    }

    /** Creates an email account, signs it in and returns it. */
    fun signUp(email: String = "user${++users}@example.com", password: String = "secret1"): FirebaseUser =
        (call { get<AuthRepository>().createAccount(email, password) } as Success).value

    /** Runs [block] with the app's Koin (`get<AnyRepository>()`) and waits for it. */
    fun <T> call(block: suspend Koin.() -> T): T = runBlocking { GlobalContext.get().block() }

    /** Runs the main looper until [condition] holds, for up to [timeoutMillis]. */
    fun waitFor(timeoutMillis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
