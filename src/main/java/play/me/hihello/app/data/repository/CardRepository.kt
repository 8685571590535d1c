/*
 * Wraps the card calls of ApiService. Each CardDataModel the server answers becomes a CardModel
 * through toCardModel, and each CardModel sent becomes an add or update input through the mappers.
 * Every call goes through firebaseCall, so failures come back as FirebaseError instead of being
 * thrown.
 */
package play.me.hihello.app.data.repository

import play.me.hihello.app.data.api.ApiService
import play.me.hihello.app.data.models.FirebaseCallResult
import play.me.hihello.app.data.models.api.FirebaseRequest
import play.me.hihello.app.data.models.api.identity.AddCardInputWrapper
import play.me.hihello.app.data.models.api.identity.DeleteCardRequest
import play.me.hihello.app.data.models.api.identity.UpdateCardInputWrapper
import play.me.hihello.app.data.models.api.identity.UpdateCardOrderRequest
import play.me.hihello.app.data.provider.SessionDataProvider
import play.me.hihello.app.presentation.ui.models.v2.CardModel

/** The account's own cards, in their order, as CardModel: FirebaseSuccess/FirebaseError. */
class CardRepository(private val api: ApiService, private val session: SessionDataProvider) {

    /**
     * The list keeps the order in which the server sends the cards.
     */
    suspend fun getCards(): FirebaseCallResult<List<CardModel>> = firebaseCall { api.getCards(EMPTY).result.cards.map { it.toCardModel() } }

    /**
     * The add input has no id; the new card's id comes back in the server's answer.
     */
    suspend fun addCard(card: CardModel): FirebaseCallResult<CardModel> =
        firebaseCall { api.addCard(FirebaseRequest(AddCardInputWrapper(card.toAddInput()))).result.card.toCardModel() }

    /**
     * The update input carries the signed-in user's id from the session, and orEmpty lets the call
     * go ahead when there is none.
     */
    suspend fun updateCard(card: CardModel): FirebaseCallResult<CardModel> = firebaseCall {
        api.updateCard(FirebaseRequest(UpdateCardInputWrapper(card.toUpdateInput(session.getUserId().orEmpty())))).result.card.toCardModel()
    }

    /** Answers the deleted card's id. */
    suspend fun deleteCard(id: String): FirebaseCallResult<String> = firebaseCall { api.deleteCard(FirebaseRequest(DeleteCardRequest(id))); id }

    /** Moves a card to the place [order] (from 0); answers all cards in their new order. */
    suspend fun updateCardOrder(id: String, order: Int): FirebaseCallResult<List<CardModel>> =
        firebaseCall { api.updateCardOrder(FirebaseRequest(UpdateCardOrderRequest(id, order))).result.cards.map { it.toCardModel() } }
}
