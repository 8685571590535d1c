package play.me.hihello.app.helpers.activity

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

/** [navigate] under the parameter names ContactEditFragment passes by name. */
fun Fragment.navigate(@IdRes navHostResId: Int, @IdRes startDestinationResIdToPopTo: Int, @IdRes destinationId: Int) =
    navigate(this, navHostResId, startDestinationResIdToPopTo, destinationId)
