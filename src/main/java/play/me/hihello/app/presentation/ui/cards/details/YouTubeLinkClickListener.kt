/*
 * Click listener for the open-YouTube button. It passes the video's uri to the fragment's view
 * model through onUrlClick, the same call that URL rows use.
 */
package play.me.hihello.app.presentation.ui.cards.details

import android.view.View
import play.me.hihello.app.presentation.ui.models.v2.CardModel

internal class YouTubeLinkClickListener(
    private val video: CardModel.YouTubeVideo,
    private val fragment: CardDetailsFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.viewModel.onUrlClick(video.uri)
    }
}
