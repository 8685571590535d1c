package play.me.hihello.app.helpers.activity

import android.app.Activity
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

/**
 * Runs [action] on the NavController of the host view [navHost], but only while [source] is its
 * current destination, so a second tap or a late event cannot navigate twice.
 */
fun navigate(activity: Activity, @IdRes navHost: Int, @IdRes source: Int, @IdRes action: Int) {
    val controller = Navigation.findNavController(activity, navHost)
    if (controller.currentDestination?.id == source) controller.navigate(action)
}

fun navigate(fragment: Fragment, @IdRes navHost: Int, @IdRes source: Int, @IdRes action: Int) {
    fragment.activity?.let { navigate(it, navHost, source, action) }
}

fun navigateTo(activity: Activity, @IdRes navHost: Int, @IdRes source: Int, @IdRes action: Int) =
    navigate(activity, navHost, source, action)

fun AppCompatActivity.setupNavGraph(@IdRes navHost: Int, @IdRes source: Int, @IdRes action: Int) =
    navigate(this, navHost, source, action)

fun Fragment.safeNavigate(@IdRes navHost: Int, @IdRes source: Int, @IdRes action: Int) =
    navigate(this, navHost, source, action)

object NavigationHelper {
    fun navigateFrom(fragment: Fragment, @IdRes navHost: Int, @IdRes source: Int, @IdRes action: Int) =
        navigate(fragment, navHost, source, action)
}
