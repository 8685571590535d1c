/*
 * Builds an explicit intent for ShareActivity carrying the card under "extra:card_model", so
 * CardModel must be Parcelable or Serializable for putExtra to accept it.
 */
package play.me.hihello.app.presentation.ui.share.identity

import android.content.Context
import android.content.Intent
import play.me.hihello.app.presentation.ui.models.v2.CardModel

/** Opens the share screen of one card. */
object IdentityIntents {
    fun createIntent(context: Context, card: CardModel): Intent =
        Intent(context, ShareActivity::class.java).putExtra("extra:card_model", card)
}
