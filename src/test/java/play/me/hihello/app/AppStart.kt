package play.me.hihello.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Server
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import play.me.hihello.app.data.repository.AccountRepository
import play.me.hihello.app.data.repository.AuthRepository
import play.me.hihello.app.data.models.api.account.OnboardingRequestModel

/**
 * The start command (README): `mvn test -Dtest=AppStart [-Dstart.user=card]`. It starts the server
 * replacement on the configured port, lets Robolectric create the Application as Android does, launches
 * the manifest's launcher activity, then prints what is on the screen and writes target/screen.png.
 * With start.user=card it first signs up a user that has a card, so the app opens its main screen.
 * (Not a test: surefire runs it only when named.)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    private val server = Server()

    @After
    fun stop() = server.stop()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        server.start(Regex(":(\\d+)/").find(app.getString(R.string.api_base_url))!!.groupValues[1].toInt())
        if (System.getProperty("start.user") == "card") runBlocking {
            val koin = GlobalContext.get()
            koin.get<AuthRepository>().createAccount("demo@example.com", "secret1")
            koin.get<AccountRepository>().onboard(
                OnboardingRequestModel("Ada", "Lovelace", "Engineer", "Analytical Engines", null, "", "demo@example.com", null, null)
            )
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // The launcher may hand over to another screen (onboarding, the main screen): show that one.
        shadowOf(activity).nextStartedActivity?.let { next: Intent ->
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
        val root = activity.window.decorView
        println("Screen: ${activity.javaClass.simpleName}")
        describe(root)
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/screen.png (${bitmap.width}x${bitmap.height})")
    }

    /** Prints the visible texts and the ids of the enabled controls, in layout order. */
    private fun describe(view: View) {
        if (!view.isShown) return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        if (view is TextView && view.text.isNotBlank()) println("  text: ${view.text}")
        if (id != null && view.isEnabled && (view.isClickable || view is TextView && view.isFocusable)) println("  control: $id")
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i))
    }
}
