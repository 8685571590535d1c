/*
 * Models an exchange record: an id and a nested Token that sorts token strings into seen, wanted,
 * waiting and exchanged lists, with NearbyUser details keyed by string.
 */
package play.me.hihello.app.data.models

/**
 * Only token is var, so the nested Token can be swapped while id stays fixed.
 */
data class ExchangeToken(val id: String = "",
                         var token: Token = Token()) {

    data class Token(val identity_id: String = "",
                     val model_version: Int = 1,
                     val expires: Long = 0,
                     val account_id: String = "",
                     val tokens_seen: List<String> = listOf(),
                     val tokens_seen_details: Map<String, NearbyUser> = mapOf(),
                     val tokens_wanted: List<String> = listOf(),
                     val tokens_waiting: List<String> = listOf(),
                     val tokens_exchanged: List<String> = listOf(),
                     val name: String = "",
                     val photo_url: String = "") : BaseFirestoreModel() {

        /**
         * photo_url alone may be null here, unlike Token's photo_url.
         */
        data class NearbyUser(val name: String = "",
                              val contact_id: String = "",
                              val photo_url: String? = null)
    }
}
