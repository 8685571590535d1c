package play.me.hihello.app.cards

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.presentation.ui.cards.edit.CardEditActivity
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.welcome.idle
import play.me.hihello.app.welcome.launch

/* The cards tests' data and steps: cards made on the server, the main screen and the card edit screen. */

fun card(name: String, order: Int, color: Int = 0, phones: List<CardModel.Phone> = listOf(), emails: List<CardModel.Email> = listOf(),
         addresses: List<CardModel.Address> = listOf(), urls: List<CardModel.Url> = listOf(), notes: List<CardModel.Note> = listOf()) =
    CardModel("", name, "", false, null, null, order, color, CardModel.UsersName(given = name), null, null, "", "", "",
        phones, emails, addresses, urls, notes)

fun ServerRule.add(card: CardModel) = (call { get<CardRepository>().addCard(card) } as FirebaseSuccess).value

fun ServerRule.cards(uid: String) = backend.account(uid)!!.cards.sortedBy { it.order }

/** Runs the screens, layout frames too, until [condition] holds. */
fun ServerRule.until(condition: () -> Boolean) = waitFor { idle(); condition() }

val MainActivity.names
    get() = findViewById<RecyclerView>(R.id.cardsRecyclerView)!!.run {
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.txtCardItemName)!!.text.toString() }
    }

fun ServerRule.main(vararg names: String) = launch(MainActivity::class.java).also { until { it.names == names.toList() } }

/** The fragment on screen in the main screen's navigation host. */
val MainActivity.screen: Fragment get() = supportFragmentManager.findFragmentById(R.id.mainNavHostFragment)!!.childFragmentManager.primaryNavigationFragment!!

/** The card page on screen in the swipe screen. */
val MainActivity.page: View get() = screen.childFragmentManager.fragments.first { it.isResumed }.requireView()

fun ServerRule.openCard(main: MainActivity, position: Int, name: String) {
    main.findViewById<RecyclerView>(R.id.cardsRecyclerView)!!.getChildAt(position).performClick()
    until { main.supportActionBar?.title == name && main.page.findViewById<TextView>(R.id.txtDisplayName)!!.text == name }
}

/** The edit screen that [main] started, with the request it was started for and its controller. */
fun ServerRule.editScreen(main: MainActivity): Triple<CardEditActivity, Intent, ActivityController<CardEditActivity>> {
    val request = shadowOf(main).nextStartedActivityForResult
    val screen = Robolectric.buildActivity(CardEditActivity::class.java, request.intent).setup()
    val edit = screen.get()
    until { edit.findViewById<View>(R.id.edtIdentityName) != null }
    return Triple(edit, request.intent, screen)
}

/** Hands the finished [edit] screen's result back to [main]. */
fun ServerRule.returnResult(main: MainActivity, edit: CardEditActivity, request: Intent) {
    until { edit.isFinishing }
    shadowOf(main).receiveResult(request, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
    idle()
}
