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
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.api.account.OnboardingRequestModel
import play.me.hihello.app.data.repository.AccountRepository
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.data.repository.ExchangeRepository
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    @get:Rule
    val server = ServerRule()

    @Test
    fun onboardingCreatesTheFirstCardThatGetCardsReturns() {
        server.signUp("ada@example.com")
        val request = OnboardingRequestModel("Ada", "Lovelace", "Analyst", "Engines Ltd", "+15550100", "", "ada@example.com", null, null)
        server.call { get<AccountRepository>().onboard(request) }

        val cards = (server.call { get<CardRepository>().getCards() } as FirebaseSuccess).value
        assertEquals(1, cards.size)
        with(cards[0]) {
            assertEquals("Ada Lovelace", displayName)
            assertEquals("Engines Ltd", identityName)
            assertEquals("Analyst", title)
            assertEquals("+15550100", phones.single().e164)
            assertEquals("ada@example.com", emails.single().text)
        }
    }

    @Test
    fun aCallWithoutUserIsRefusedAndAnUnknownLinkIsInvalid() {
        val refused = server.call { get<CardRepository>().getCards() } as FirebaseError
        assertEquals(401, (refused.value as HttpException).code())

        server.signUp()
        val unknown = server.call { get<ExchangeRepository>().getSharedCard(null, "no-such-secret") } as FirebaseError
        assertTrue(unknown.value is InvalidShareLinkException)
    }
}
