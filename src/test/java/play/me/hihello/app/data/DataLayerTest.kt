/*
 * Checks two failures at the repository layer through ServerRule.call, with no screen: a card
 * request before any sign-up comes back as a FirebaseError wrapping an HTTP 401, and a shared-card
 * lookup with no public id and an unknown secret comes back as an InvalidShareLinkException.
 */
package play.me.hihello.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import play.me.hihello.app.ServerRule
import play.me.hihello.app.data.exception.InvalidShareLinkException
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.data.repository.ExchangeRepository
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    @get:Rule
    val server = ServerRule()

    @Test
    fun aCallWithoutUserIsRefusedAndAnUnknownLinkIsInvalid() {
        val refused = server.call { get<CardRepository>().getCards() } as FirebaseError
        assertEquals(401, (refused.value as HttpException).code())

        server.signUp()
        val unknown = server.call { get<ExchangeRepository>().getSharedCard(null, "no-such-secret") } as FirebaseError
        assertTrue(unknown.value is InvalidShareLinkException)
    }
}
