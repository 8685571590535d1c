/*
 * Lists the field kinds a user can add, each with the resources of its input screen. model and
 * input turn an entry into UI models. isValid checks typed text by Kind, and of maps a
 * FieldTypeModel back to its entry.
 */
package play.me.hihello.app.presentation.ui.field

import android.text.InputType
import android.util.Patterns
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import play.me.hihello.app.R
import play.me.hihello.app.presentation.ui.models.FieldInputModel
import play.me.hihello.app.presentation.ui.models.FieldTypeModel

/**
 * The kinds of field a card or contact can gain, as the field-type chooser lists them: each with
 * its input screen (header, helper, icon, prefix, keyboard) and the rule its text must meet.
 * A link's [label] is the one the server gives such an address.
 */
enum class FieldType(
    val kind: Kind,
    @StringRes val text: Int,
    @DrawableRes val drawable: Int,
    @StringRes val helper: Int,
    val prefix: String = "",
    val label: String = ""
) {
    /**
     * prefix and label default to empty, so only the link entries carry them.
     */
    PHONE(Kind.PHONE, R.string.field_type_phone, R.drawable.ic_phone_24dp, R.string.field_helper_phone),
    EMAIL(Kind.EMAIL, R.string.field_type_email, R.drawable.ic_email_24dp, R.string.field_helper_email),
    ADDRESS(Kind.ADDRESS, R.string.field_type_address, R.drawable.ic_location_24dp, R.string.field_helper_address),
    WEBSITE(Kind.URL, R.string.field_type_website, R.drawable.ic_url_website, R.string.field_helper_link, "https://", "website"),
    LINKEDIN(Kind.URL, R.string.field_type_linkedin, R.drawable.ic_url_linkedin, R.string.field_helper_link, "https://www.linkedin.com/in/", "linkedin"),
    TWITTER(Kind.URL, R.string.field_type_twitter, R.drawable.ic_url_twitter, R.string.field_helper_link, "https://twitter.com/", "twitter"),
    FACEBOOK(Kind.URL, R.string.field_type_facebook, R.drawable.ic_url_facebook, R.string.field_helper_link, "https://www.facebook.com/", "facebook"),
    INSTAGRAM(Kind.URL, R.string.field_type_instagram, R.drawable.ic_url_instagram, R.string.field_helper_link, "https://www.instagram.com/", "instagram"),
    GITHUB(Kind.URL, R.string.field_type_github, R.drawable.ic_url_github, R.string.field_helper_link, "https://github.com/", "github"),
    YOUTUBE(Kind.URL, R.string.field_type_youtube, R.drawable.ic_url_youtube, R.string.field_helper_link, "https://www.youtube.com/watch?v=", "youtube"),
    NOTE(Kind.NOTE, R.string.field_type_note, R.drawable.ic_notes_24dp, R.string.field_helper_note);

    /**
     * Seven entries share Kind.URL and with it one keyboard and one validation rule.
     */
    enum class Kind { PHONE, EMAIL, ADDRESS, URL, NOTE }

    /**
     * Only text and drawable are kept, so of can find the entry again only by text; each entry's
     * text resource is distinct.
     */
    val model get() = FieldTypeModel(text, drawable)

    val input
        get() = FieldInputModel(
            text, helper, drawable, prefix, when (kind) {
                Kind.PHONE -> InputType.TYPE_CLASS_PHONE
                Kind.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                Kind.ADDRESS -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                Kind.URL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                Kind.NOTE -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            }, if (kind == Kind.NOTE) 10 else 1
        )

    /** A phone number or email address in its form, a link past its prefix, any other text not blank. */
    fun isValid(value: String) = when (kind) {
        // Needs at least three digits as well as the platform phone pattern, so a two-digit text
        // such as "12" fails even if the pattern alone would accept it.
        Kind.PHONE -> value.count(Char::isDigit) >= 3 && Patterns.PHONE.matcher(value).matches()
        Kind.EMAIL -> Patterns.EMAIL_ADDRESS.matcher(value).matches()
        // Both checks use the trimmed text, so surrounding spaces neither count toward the length
        // nor break the pattern.
        Kind.URL -> value.trim().length > prefix.length && Patterns.WEB_URL.matcher(value.trim()).matches()
        else -> value.isNotBlank()
    }

    companion object {
        /**
         * first throws NoSuchElementException when no entry has that text resource.
         */
        fun of(model: FieldTypeModel) = values().first { it.text == model.text }
    }
}
