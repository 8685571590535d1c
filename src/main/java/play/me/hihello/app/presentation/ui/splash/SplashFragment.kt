/*
 * An empty fragment that only passes onDestroyView through to Fragment.
 */
package play.me.hihello.app.presentation.ui.splash

import androidx.fragment.app.Fragment

class SplashFragment : Fragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
