/*
 * Holds six required strings for a name, title, company, phone and photo.
 */
package play.me.hihello.app.data.models

data class OnboardModel(
        val first_name: String,
        val last_name: String,
        val title: String,
        val company: String,
        val phone: String,
        val photo: String
)
