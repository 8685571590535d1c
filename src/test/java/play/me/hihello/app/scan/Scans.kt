package play.me.hihello.app.scan

import backend.Account
import play.me.hihello.app.ServerRule
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.api.account.OnboardingRequestModel
import play.me.hihello.app.data.repository.AccountRepository
import play.me.hihello.app.data.repository.CardRepository
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.welcome.idle

/** Signs a new user up with one card named after each of [names], in order: the server's record and the cards. */
fun ServerRule.account(vararg names: String): Pair<Account, List<CardModel>> {
    val user = signUp()
    call { get<AccountRepository>().onboard(OnboardingRequestModel("Ada", "Lovelace", "", names[0], "", "", user.email!!, null, null)) }
    val first = (call { get<CardRepository>().getCards() } as FirebaseSuccess).value[0]
    names.drop(1).forEachIndexed { i, name -> call { get<CardRepository>().addCard(first.copy(identityName = name, color = i + 1)) } }
    return backend.account(user.uid)!! to (call { get<CardRepository>().getCards() } as FirebaseSuccess).value
}

/** Runs the main looper, its clock going on, until [condition] holds. */
fun ServerRule.until(condition: () -> Boolean) = waitFor(20000) { condition() || false.also { idle() } }
