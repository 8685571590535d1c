/*
 * Models one identity card as an immutable value tree: card-level metadata plus a Details object
 * that groups the person's contact data. The nested enums pair each constant with a raw value, but
 * the fields themselves stay plain Int and String. Callers must therefore compare a field against
 * an enum's value to interpret it.
 */
package play.me.hihello.app.data.models.api.identity

/**
 * The color field is an Int rather than a Color, so matching goes through Color.value; for
 * example, 5 matches SKY.
 */
data class CardDataModel(
    val id: String?,
    val account_id: String?,
    val public: Boolean,
    val color: Int,
    val public_id: String?,
    val public_url: String?,
    val auto_accept_requests: Boolean,
    val updated_at: Long,
    val created_at: Long,
    val name: String,
    val order: Int,
    val details: Details
) {

    /**
     * Each constant's value equals its ordinal as declared (TOMATO is 0 and GRAVEL is 9), so value
     * and position agree only while this order is kept.
     */
    enum class Color(val value: Int) {
        TOMATO(0),
        TANGERINE(1),
        BANANA(2),
        THYME(3),
        BEACH(4),
        SKY(5),
        JEANS(6),
        VIOLET(7),
        DOUGHNUT(8),
        GRAVEL(9)
    }

    /**
     * Single-valued parts are nullable, while repeatable parts are typed as non-null lists, so a
     * card with no emails holds an empty list rather than null.
     */
    data class Details(
        val name: Name?,
        val title: Title?,
        val company: Company?,
        val avatar: Avatar?,
        val logo: Logo?,
        val headline: Headline?,
        val emails: List<Email>,
        val addresses: List<Address>,
        val urls: List<Url>,
        val notes: List<Note>,
        val dates: List<Date>,
        val phones: List<Phone>
    ) {
        data class Name(
            val given: String?,
            val middle: String?,
            val family: String?,
            val prefix: String?,
            val suffix: String?
        )

        data class Title(val text: String)

        data class Company(val name: String)

        data class Avatar(
            val uri: String,
            val variants: Variants
        ) {
            /**
             * Every variant is nullable; only uri is typed as non-null.
             */
            data class Variants(
                val image_large: String?,
                val image_small: String?,
                val video_large: String?,
            )
        }

        data class Logo(
            val uri: String,
            val variants: Variants
        ) {
            data class Variants(
                val image_large: String?,
                val image_small: String?,
            )
        }

        data class Headline(val text: String)

        data class Email(
            val text: String,
            val label: String?
        ) {
            enum class Label(val value: String) {
                PERSONAL("personal"),
                WORK("work")
            }
        }

        data class Address(
            val text: String,
            val label: String?
        ) {
            enum class Label(val value: String) {
                HOME("home"),
                WORK("work"),
                MAILING("mailing")
            }
        }

        /**
         * Unlike the other entry types, label is non-null here, and uri is kept separately from
         * the display text.
         */
        data class Url(
            val uri: String,
            val text: String,
            val label: String
        ) {
            enum class Label(val value: String) {
                WEBSITE("website"),
                FACEBOOK("facebook"),
                LINKEDIN("linkedin"),
                TWITTER("twitter"),
                INSTAGRAM("instagram"),
                WHATSAPP("whatsapp"),
                SNAPCHAT("snapchat"),
                GITHUB("github"),
                YOUTUBE("youtube"),
            }
        }

        data class Note(val text: String)

        data class Date(
            val date: String,
            val label: String?
        ) {
            enum class Label(val value: String) {
                BIRTHDAY("birthday"),
                ANNIVERSARY("anniversary"),
            }
        }

        data class Phone(
            val e164: String,
            val extension: String?,
            val label: String?
        ) {
            enum class Label(val value: String) {
                HOME("home"),
                WORK("work"),
                /**
                 * The raw value "work,fax" contains a comma, so splitting a label on commas would
                 * yield two tokens, "work" and "fax".
                 */
                WORK_FAX("work,fax"),
                /**
                 * The constant name differs from its raw value "cell", so lookups must match on
                 * value, not on name.
                 */
                MOBILE("cell"),
                MAIN("main"),
                DIRECT("direct"),
                OFFICE("office"),
            }
        }
    }
}
