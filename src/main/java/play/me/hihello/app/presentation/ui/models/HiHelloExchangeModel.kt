/*
 * A DeepLinkModel variant whose only payload is one ExchangeContactParcel.
 */
package play.me.hihello.app.presentation.ui.models

data class HiHelloExchangeModel(
    val exchangeContactParcel: ExchangeContactParcel
) : DeepLinkModel()
