package play.me.hihello.app.contacts

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import play.me.hihello.app.R
import play.me.hihello.app.ServerRule
import play.me.hihello.app.cards.screen
import play.me.hihello.app.presentation.ui.main.MainActivity
import play.me.hihello.app.welcome.idle
import play.me.hihello.app.welcome.launch

@RunWith(RobolectricTestRunner::class)
class DebugTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun debug() {
        val me = server.user()
        server.contact(me, "Ada", "Lovelace")
        val main = launch(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.mainBottomNavigationView).selectedItemId = R.id.contactGroupsFragment
        repeat(20) { idle(); Thread.sleep(50) }
        println("DBG screen=" + main.screen + " groups=" + main.findViewById<RecyclerView>(R.id.contactGroupsRecyclerView)?.childCount)
        main.findViewById<RecyclerView>(R.id.contactGroupsRecyclerView).getChildAt(0)?.performClick()
        repeat(20) { idle(); Thread.sleep(50) }
        println("DBG screen=" + main.screen + " rows=" + main.findViewById<RecyclerView>(R.id.contactsRecyclerView)?.let { it.childCount.toString() + " " + it.adapter?.itemCount + " " + it.layoutManager + " h=" + it.height })
        println("DBG rows=" + main.rows())
    }
}
