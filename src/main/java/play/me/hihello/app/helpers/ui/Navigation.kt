package play.me.hihello.app.helpers.ui

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import play.me.hihello.app.helpers.activity.navigate

/** The guarded navigate of helpers.activity under the parameter names the onboarding screens use. */
fun Fragment.navigate(@IdRes hostViewId: Int, @IdRes sourceFragmentId: Int, @IdRes actionId: Int) =
    navigate(this, hostViewId, sourceFragmentId, actionId)
