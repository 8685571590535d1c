/*
 * Holds one contact as a plain, immutable data tree. The top level carries identifiers, source
 * codes, colour, timestamps and a list of contact ids, and nests a MergedDetails that holds the
 * card fields themselves. Single-valued fields such as name or avatar are nullable, while repeated
 * fields are non-nullable lists, so an empty list stands for none. Label fields stay raw strings,
 * and the nested Label enums give the string values they can be matched against through value. No
 * field has a default, so every construction must supply each one.
 */
package play.me.hihello.app.data.models.api.contact

data class UnifiedContactModel(
    val id: String,
    val account_id: String,
    val associated_identity_id: String?,
    val contact_sources: List<Int>,
    val color: Int,
    val live_contact: Boolean,
    val updated_at: Long,
    val created_at: Long,
    val contact_ids: List<String>,
    val merged_details: MergedDetails) {

    /**
     * contact_sources stores plain Ints, and nothing in this class maps those numbers to these
     * constants.
     */
    enum class ContactSource {
        NEARBY, MANUAL, SCAN, SHARE_TO_EXCHANGE
    }

    data class MergedDetails(
            val name: Name?,
            val title: Title?,
            val company: Company?,
            val avatar: Avatar?,
            val logo: Logo?,
            val business_card: BusinessCard?,
            val headline: Headline?,
            val emails: List<Email>,
            val addresses: List<Address>,
            val urls: List<Url>,
            val notes: List<Note>,
            val dates: List<Date>,
            val phones: List<Phone>) {

        /**
         * Every name part is nullable, so code that joins them into a display name must skip
         * missing parts.
         */
        data class Name(
                val given: String?,
                val middle: String?,
                val family: String?,
                val prefix: String?,
                val suffix: String?)

        data class Title(
                val text: String)

        data class Company(
                val name: String)

        data class Avatar(
                val uri: String,
                val variants: Variants) {

            /**
             * Avatar and BusinessCard variants carry a video_large entry that Logo variants lack,
             * and any variant may be null while uri is required.
             */
            data class Variants(
                    val image_large: String?,
                    val image_small: String?,
                    val video_large: String?)
        }

        data class Logo(
                val uri: String,
                val variants: Variants) {

            data class Variants(
                    val image_large: String?,
                    val image_small: String?)
        }

        data class BusinessCard(
                val uri: String,
                val variants: Variants) {

            data class Variants(
                    val image_large: String?,
                    val image_small: String?,
                    val video_large: String?)
        }

        data class Headline(
                val text: String)

        data class Email(
                val text: String,
                val label: String?) {

            enum class Label(val value: String) {
                PERSONAL("personal"), WORK("work")
            }
        }

        data class Address(
                val text: String,
                val label: String?) {

            enum class Label(val value: String) {
                HOME("home"), WORK("work"), MAILING("mailing")
            }
        }

        /**
         * Unlike the other entries, a Url's label is non-null, and it keeps uri apart from its
         * display text.
         */
        data class Url(
                val uri: String,
                val text: String,
                val label: String) {

            enum class Label(val value: String) {
                WEBSITE("website"),
                FACEBOOK("facebook"),
                LINKEDIN("linkedin"),
                TWITTER("twitter"),
                INSTAGRAM("instagram"),
                WHATSAPP("whatsapp"),
                SNAPCHAT("snapchat"),
                GITHUB("github"),
                YOUTUBE("youtube")
            }
        }

        data class Note(
                val text: String)

        /**
         * The date is kept as a raw string and is not parsed or checked here.
         */
        data class Date(
                val date: String,
                val label: String?) {

            enum class Label(val value: String) {
                BIRTHDAY("birthday"), ANNIVERSARY("anniversary")
            }
        }

        data class Phone(
                val e164: String,
                val extension: String?,
                val label: String?) {

            enum class Label(val value: String) {
                /**
                 * MOBILE maps to cell and WORK_FAX to work,fax, so matching must use value rather
                 * than the constant name. The comma belongs to one value and does not mark two
                 * labels.
                 */
                HOME("home"), WORK("work"), WORK_FAX("work,fax"), MOBILE("cell"), MAIN("main"), DIRECT("direct"), OFFICE("office")
            }
        }
    }
}
