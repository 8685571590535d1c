/*
 * Holds the values for updating one card: its top-level settings plus a nested details object. The
 * single-valued parts of the details are nullable and default to null, while the repeated parts
 * are lists that default to empty. These types only carry data and declare no methods of their
 * own.
 */
package play.me.hihello.app.data.models.api.identity

data class UpdateCardInput(
    val id: String,
    val `public`: Boolean,
    val color: Int,
    val auto_accept_requests: Boolean,
    val name: String,
    val order: Int,
    val account_id: String,
    val details: UpdateDetailsInput
) {
    /**
     * The properties are var, so they can be set after construction. Any part left out stays null,
     * or an empty list for the repeated parts.
     */
    data class UpdateDetailsInput(
        var name: UpdateNameInput?=null,
        var title: UpdateTitleInput?=null,
        var company: UpdateCompanyInput?=null,
        var avatar: UpdateAvatarInput?=null,
        var logo: UpdateLogoInput?=null,
        var headline: UpdateHeadlineInput?=null,
        var emails: List<UpdateEmailInput> = listOf(),
        var addresses: List<UpdateAddressInput> = listOf(),
        var urls: List<UpdateUrlInput> = listOf(),
        var notes: List<UpdateNoteInput> = listOf(),
        var dates: List<UpdateDateInput> = listOf(),
        var phones: List<UpdatePhoneInput> = listOf(),
    ) {
        /**
         * Every part is nullable but has no default, so each must be passed explicitly, even as
         * null.
         */
        data class UpdateNameInput(
            val given: String?,
            val middle: String?,
            val family: String?,
            val prefix: String?,
            val suffix: String?,
        )

        data class UpdateTitleInput(
            val text: String,
        )

        data class UpdateCompanyInput(
            val name: String,
        )

        /**
         * This is a plain class rather than a data class, so equals and hashCode compare identity,
         * and toString lacks the field values that its siblings show.
         */
        class UpdateAvatarInput(
            val uri: String,
        )

        data class UpdateLogoInput(
            val uri: String,
        )

        data class UpdateHeadlineInput(
            val text: String,
        )

        data class UpdateEmailInput(
            val text: String,
            val label: String? = null,
        )


        data class UpdateAddressInput(
            val text: String,
            val label: String? = null,
        )

        /**
         * Unlike most sibling types, its only value is optional and defaults to null.
         */
        data class UpdateUrlInput(
            val uri: String? = null,
        )

        data class UpdateNoteInput(
            val text: String,
        )

        /**
         * The label is nullable but has no default, so callers must pass it explicitly, unlike the
         * email and address labels.
         */
        data class UpdateDateInput(
            val date: String,
            val label: String?,
        )

        /**
         * All three values default to null, so UpdatePhoneInput() compiles with no arguments.
         */
        data class UpdatePhoneInput(
            val e164: String? = null,
            val extension: String? = null,
            val label: String? = null,
        )
    }

}
