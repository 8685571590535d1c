package play.me.hihello.app.presentation.ui.cards.swipe

import android.os.Bundle
import androidx.navigation.NavArgs
import play.me.hihello.app.presentation.ui.models.CardSwipeModel

/** The swipe screen's navigation argument: the cards to show and the one to start at. */
data class CardSwipeFragmentArgs(val cardSwipeModel: CardSwipeModel) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = CardSwipeFragmentArgs(bundle.getParcelable("cardSwipeModel")!!)
    }
}
