/*
 * Calls observeValue: only non-null values, bound to a fragment's view lifecycle when it has one.
 */
package play.me.hihello.app.helpers.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import play.me.hihello.app.helpers.livedata.observeValue

fun <T> observeLiveData(liveData: LiveData<T>, owner: LifecycleOwner, onChanged: (T) -> Unit) = liveData.observeValue(owner, onChanged)
