package play.me.hihello.app.helpers.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * The pager adapter of the swipe screens (cards, contacts, share tabs, scan pages): one page per
 * fragment, titled by [titles] where given. Only the page on screen is resumed, and a new list
 * replaces every page.
 */
class ContactSwipeAdapter(
    private var fragments: List<Fragment>,
    fragmentManager: FragmentManager,
    private val titles: List<String> = emptyList()
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    fun setFragments(fragments: List<Fragment>) {
        this.fragments = fragments
    }

    override fun getItem(position: Int) = fragments[position]

    override fun getCount() = fragments.size

    override fun getItemPosition(item: Any) = POSITION_NONE

    override fun getPageTitle(position: Int) = titles.getOrNull(position)
}
