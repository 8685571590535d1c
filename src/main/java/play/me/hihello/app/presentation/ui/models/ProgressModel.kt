/*
 * Pairs a view visibility value with a string resource ID, which defaults to 0.
 */
package play.me.hihello.app.presentation.ui.models

import androidx.annotation.StringRes

data class ProgressModel(val visibility: Int, @StringRes val stringRes: Int = 0)
