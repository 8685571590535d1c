/*
 * Nearby tab of the share screen, sharing ShareViewModel with the activity. Each update of the
 * nearby list rebuilds the container with one chip per user, and tapping a chip starts a card
 * exchange. Status and error texts go into one line.
 */
package play.me.hihello.app.presentation.ui.share.identity

import kotlinx.android.synthetic.main.fragment_share_nearby.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import play.me.hihello.app.R
import play.me.hihello.app.helpers.livedata.observeValue
import play.me.hihello.app.presentation.ui.custom.BaseFragment
import play.me.hihello.app.presentation.ui.custom.HelloChipView

/** The people found nearby; tapping one exchanges cards with them. */
class ShareNearbyFragment : BaseFragment(R.layout.fragment_share_nearby) {

    private val viewModel: ShareViewModel by sharedViewModel()

    override fun observeViewModel() {
        viewModel.nearbyUsers.observeValue(viewLifecycleOwner) { users ->
            nearbyUsersContainer.removeAllViews()
            users.forEach { user ->
                nearbyUsersContainer.addView(HelloChipView(requireContext()).apply {
                    setNearbyUserModel(user)
                    setOnClickListener { viewModel.exchange(user) }
                })
            }
        }
        viewModel.nearbyMessage.observeValue(viewLifecycleOwner) { txtNearbyStatus.text = it }
    }
}
