/*
 * Holds the data for updating one contact: its id plus a set of detail fields, where each nested
 * type wraps one kind of contact detail. Single-valued details default to null and list details
 * default to empty lists, so a caller can build an instance and fill in only the details it has.
 */
package play.me.hihello.app.data.models.api.contact

data class UpdateContactInput(
    val id: String,
    val merged_details: UpdateDetailsInput
) {
    /**
     * Every property is var, so details can be assigned after construction; any property left
     * untouched stays null or an empty list.
     */
    data class UpdateDetailsInput(
        var name: UpdateNameInput? = null,
        var title: UpdateTitleInput? = null,
        var company: UpdateCompanyInput? = null,
        var avatar: UpdateAvatarInput? = null,
        var logo: UpdateLogoInput? = null,
        var headline: UpdateHeadlineInput? = null,
        var emails: List<UpdateEmailInput> = listOf(),
        var addresses: List<UpdateAddressInput> = listOf(),
        var urls: List<UpdateUrlInput> = listOf(),
        var notes: List<UpdateNoteInput> = listOf(),
        var dates: List<UpdateDateInput> = listOf(),
        var phones: List<UpdatePhoneInput> = listOf()
    ) {
        /**
         * Each name part is nullable, so any subset of parts can be given.
         */
        data class UpdateNameInput(
            val given: String?,
            val middle: String?,
            val family: String?,
            val prefix: String?,
            val suffix: String?
        )

        data class UpdateTitleInput(
            val text: String
        )

        data class UpdateCompanyInput(
            val name: String
        )

        class UpdateAvatarInput(
            val uri: String
        )

        data class UpdateLogoInput(
            val uri: String
        )

        data class UpdateBusinessCardInput(
            val uri: String
        )

        data class UpdateHeadlineInput(
            val text: String
        )

        /**
         * The label defaults to null, so an email can be built from its text alone.
         */
        data class UpdateEmailInput(
            val text: String,
            val label: String? = null
        )

        data class UpdateAddressInput(
            val text: String,
            val label: String? = null
        )

        data class UpdateUrlInput(
            val uri: String? = null
        )

        data class UpdateNoteInput(
            val text: String
        )

        data class UpdateDateInput(
            val date: String,
            val label: String?
        )

        /**
         * All three parts default to null, so a phone can be built with any of them omitted.
         */
        data class UpdatePhoneInput(
            val e164: String? = null,
            val extension: String? = null,
            val label: String? = null
        )
    }
}
