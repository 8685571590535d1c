package play.me.hihello.app.presentation.ui.exchange.invalid

import android.content.Context
import android.content.Intent

/** Opens the screen that tells a link is not (or no longer) valid. */
fun invalidExchangeIntent(context: Context) = Intent(context, InvalidLinkActivity::class.java)
