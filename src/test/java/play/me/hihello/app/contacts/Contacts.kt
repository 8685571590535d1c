package play.me.hihello.app.contacts

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseUser
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.cards.add
import play.me.hihello.app.cards.card
import play.me.hihello.app.cards.until
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.repository.AuthRepository
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.data.repository.ExchangeRepository
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel
import play.me.hihello.app.welcome.launch

/* The contacts tests' data and steps: accounts that exchange cards on the server, the contact screens. */

/** Signs a new user up with a card for each of [cards]. */
fun ServerRule.user(vararg cards: String = arrayOf("Work")) = signUp().also { cards.forEachIndexed { i, name -> add(card(name, i)) } }

fun ServerRule.signIn(user: FirebaseUser) = call { get<AuthRepository>().signIn(user.email!!, "secret1") }

/** What the server keeps of [me]'s contacts. */
fun ServerRule.contacts(me: FirebaseUser) = backend.account(me.uid)!!.contacts

fun ServerRule.myCards() = (call { get<CardRepository>().getCards() } as FirebaseSuccess).value

fun ServerRule.link(card: CardModel) = (call { get<ExchangeRepository>().getShareToken(card.id) } as FirebaseSuccess).value

/** Someone else's card for [given] [family], made as [details] says and given to [me] through its link: my new contact. */
fun ServerRule.contact(me: FirebaseUser, given: String, family: String = "", details: (CardModel) -> CardModel = { it }): ContactModel {
    signUp()
    val card = add(details(card("$given's", 0).copy(usersName = CardModel.UsersName(given = given, family = family))))
    val secret = link(card).secret
    signIn(me)
    return (call { get<ExchangeRepository>().exchange(card.publicId, secret, myCards()[0].id) } as FirebaseSuccess).value
}

/** Someone else, [given], gives their card for my first one through my link: a request in my queue. */
fun ServerRule.request(me: FirebaseUser, given: String) {
    val mine = myCards()[0]
    val secret = link(mine).secret
    signUp()
    val theirs = add(card(given, 0))
    call { get<ExchangeRepository>().exchange(mine.publicId, secret, theirs.id) }
    signIn(me)
}

val MainActivity.toolbarTitle get() = findViewById<Toolbar>(R.id.toolbar).title.toString()

/** The queue action of the contacts menu, with its badge. */
val MainActivity.queueAction: View? get() = findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_contact_queue)?.actionView

/** The rows of [list]: a header's letter or a contact's name ([name]). */
fun MainActivity.rows(list: Int = R.id.contactsRecyclerView, name: Int = R.id.txtContactName) = findViewById<RecyclerView>(list)?.run {
    (0 until childCount).map { getChildAt(it).let { row -> ((row.findViewById<View>(name) ?: row) as TextView).text.toString() } }
}.orEmpty()

/** The main screen on the contacts tab, then on the list of the group at [group] (0: all contacts) once it shows [rows]. */
fun ServerRule.contactsList(vararg rows: String, group: Int = 0): MainActivity {
    val main = launch(MainActivity::class.java)
    main.findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).selectedItemId = R.id.contactGroupsFragment
    until { main.findViewById<RecyclerView>(R.id.contactGroupsRecyclerView)?.childCount == 2 }
    main.findViewById<RecyclerView>(R.id.contactGroupsRecyclerView).getChildAt(group).performClick()
    until { main.findViewById<RecyclerView>(R.id.contactsRecyclerView) != null && main.rows() == rows.toList() }
    return main
}

/** Pulls the list [id] down to refresh it. */
fun MainActivity.pull(id: Int) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    .get(findViewById(id)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
