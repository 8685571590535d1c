/*
 * Collects name, title, company, phone, photo and email along with token and public_id; only
 * phone, token and public_id may be null.
 */
package play.me.hihello.app.data.models.api.account

data class OnboardingRequestModel(
    val first_name: String,
    val last_name: String,
    val title: String,
    val company: String,
    val phone: String?,
    val photo: String,
    val email: String,

    val token: String?,
    val public_id: String?,
)
