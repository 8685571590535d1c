/*
 * Holds the data for creating a card: top-level card settings plus a nested details object with
 * the card's content. Details starts empty and is filled in piece by piece. All the types only
 * hold values and contain no logic.
 */
package play.me.hihello.app.data.models.api.identity

data class AddCardInput(
    val public: Boolean,
    val color: Int,
    val auto_accept_requests: Boolean,
    val name: String,
    val order: Int,
    val details: AddDetailsInput
) {
    /**
     * Fields are vars with defaults, so this can be built with no arguments and set later. Single
     * items default to null, and lists default to empty rather than null.
     */
    data class AddDetailsInput(
        var name: AddNameInput? = null,
        var title: AddTitleInput? = null,
        var company: AddCompanyInput? = null,
        var avatar: AddAvatarInput? = null,
        var logo: AddLogoInput? = null,
        var headline: AddHeadlineInput? = null,
        var emails: List<AddEmailInput> = emptyList(),
        var addresses: List<AddAddressInput> = emptyList(),
        var urls: List<AddUrlInput> = emptyList(),
        var notes: List<AddNoteInput> = emptyList(),
        var dates: List<AddDateInput> = emptyList(),
        var phones: List<AddPhoneInput> = emptyList()
    ) {
        /**
         * Every name part is nullable, so any subset can be given.
         */
        data class AddNameInput(
            val given: String?,
            val middle: String?,
            val family: String?,
            val prefix: String?,
            val suffix: String?
        )

        data class AddTitleInput(
            val text: String
        )

        data class AddCompanyInput(
            val name: String
        )

        /**
         * This is a plain class, not a data class, so two instances with the same uri are not
         * equal and have no copy.
         */
        class AddAvatarInput(
            val uri: String
        )

        data class AddLogoInput(
            val uri: String
        )

        data class AddHeadlineInput(
            val text: String
        )

        data class AddEmailInput(
            val text: String,
            val label: String? = null
        )

        data class AddAddressInput(
            val text: String,
            val label: String? = null
        )

        data class AddUrlInput(
            val uri: String? = null
        )

        data class AddNoteInput(
            val text: String
        )

        /**
         * The date is an unchecked String; no format is enforced here.
         */
        data class AddDateInput(
            val date: String,
            val label: String?
        )

        /**
         * All fields default to null, so a phone can be created with no arguments.
         */
        data class AddPhoneInput(
            val e164: String? = null,
            val extension: String? = null,
            val label: String? = null
        )
    }
}
