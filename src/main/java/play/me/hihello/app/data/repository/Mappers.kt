/*
 * Holds the shared plumbing of the repositories: three wrappers that turn a suspending call into
 * the Success or Error result of each result family, and conversions between the server's models
 * and the screens' CardModel and ContactModel. Data read from the server flows through toCardModel
 * and toContactModel, which also build display strings. Data sent flows from a model through
 * detailsInput into an add or update input. Contacts need the account's cards to name the card
 * each was given, so toContactModels makes its own getCards request.
 */
package play.me.hihello.app.data.repository

import android.telephony.PhoneNumberUtils
import com.google.gson.Gson
import kotlinx.coroutines.CancellationException
import play.me.hihello.app.data.api.ApiService
import play.me.hihello.app.data.models.Error
import play.me.hihello.app.data.models.FirebaseCallResult
import play.me.hihello.app.data.models.FirebaseError
import play.me.hihello.app.data.models.FirebaseSuccess
import play.me.hihello.app.data.models.FirestoreCallResult
import play.me.hihello.app.data.models.FirestoreError
import play.me.hihello.app.data.models.FirestoreSuccess
import play.me.hihello.app.data.models.GeneralCallResult
import play.me.hihello.app.data.models.Success
import play.me.hihello.app.data.models.api.EmptyRequest
import play.me.hihello.app.data.models.api.FirebaseRequest
import play.me.hihello.app.data.models.api.contact.UnifiedContactModel
import play.me.hihello.app.data.models.api.contact.UpdateContactInput
import play.me.hihello.app.data.models.api.identity.AddCardInput
import play.me.hihello.app.data.models.api.identity.CardDataModel
import play.me.hihello.app.data.models.api.identity.UpdateCardInput
import play.me.hihello.app.data.models.api.identity.UpdateCardInput.UpdateDetailsInput
import play.me.hihello.app.presentation.ui.models.v2.CardModel
import play.me.hihello.app.presentation.ui.models.v2.ContactModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A single body shared by every call that takes no input.
 */
internal val EMPTY = FirebaseRequest(EmptyRequest())

/**
 * One Gson instance, shared by the JSON round trips in toAddInput and ContactModel.toUpdateInput.
 */
private val gson = Gson()

/**
 * CancellationException is rethrown so a cancelled coroutine stays cancelled instead of becoming
 * an error result. Any other Exception, such as HttpException, becomes FirebaseError, and a
 * Throwable that is not an Exception still propagates.
 */
internal suspend fun <R> firebaseCall(block: suspend () -> R): FirebaseCallResult<R> =
    try { FirebaseSuccess(block()) } catch (e: CancellationException) { throw e } catch (e: Exception) { FirebaseError(e) }

/**
 * Same rule as firebaseCall, for the calls on the account document.
 */
internal suspend fun <R> firestoreCall(block: suspend () -> R): FirestoreCallResult<R> =
    try { FirestoreSuccess(block()) } catch (e: CancellationException) { throw e } catch (e: Exception) { FirestoreError(e) }

/**
 * Same rule again, for calls outside the server functions, such as sign-in and image upload.
 */
internal suspend fun <R> generalCall(block: suspend () -> R): GeneralCallResult<R> =
    try { Success(block()) } catch (e: CancellationException) { throw e } catch (e: Exception) { Error(e) }

/**
 * Drops null and blank parts and joins the rest with single spaces, so ("Dr.", "Ann", null, " ",
 * "Lee") gives "Dr. Ann Lee".
 */
private fun displayName(vararg parts: String?) = parts.filterNot { it.isNullOrBlank() }.joinToString(" ")

/**
 * Formats the number for the device's country and falls back to the raw e164 text when
 * formatNumber returns null. An extension "12" adds " ext. 12"; a null extension adds nothing.
 */
private fun display(e164: String, extension: String?) =
    (PhoneNumberUtils.formatNumber(e164, Locale.getDefault().country) ?: e164) + (extension?.let { " ext. $it" } ?: "")

/**
 * A missing id becomes empty, and with no name every name part is null and the display name is
 * empty. The avatar keeps only its video_large variant.
 */
internal fun CardDataModel.toCardModel(): CardModel {
    val fullName = details.name
    return CardModel(
        id.orEmpty(), name, displayName(fullName?.prefix, fullName?.given, fullName?.middle, fullName?.family, fullName?.suffix),
        public, public_id, public_url, order, color,
        CardModel.UsersName(fullName?.prefix, fullName?.given, fullName?.middle, fullName?.family, fullName?.suffix),
        details.avatar?.let { CardModel.Avatar(it.uri, it.variants.video_large) }, details.logo?.let { CardModel.Logo(it.uri) },
        details.title?.text.orEmpty(), details.company?.name.orEmpty(), details.headline?.text.orEmpty(),
        details.phones.map { CardModel.Phone(it.e164, display(it.e164, it.extension), it.label) },
        details.emails.map { CardModel.Email(it.text, it.label) },
        details.addresses.map { CardModel.Address(it.text, it.label.orEmpty()) },
        details.urls.map { CardModel.Url(it.uri, it.text, it.label) },
        details.notes.map { CardModel.Note(it.text) })
}

/** [cards] are the account's own: the one given to the contact names its receiver identity. */
internal fun UnifiedContactModel.toContactModel(cards: List<CardDataModel>): ContactModel {
    val details = merged_details
    val fullName = details.name
    // The given card is matched by associated_identity_id; with no match its name is empty and its
    // color is 0.
    val givenCard = cards.find { it.id == associated_identity_id }
    // Date reads created_at as milliseconds, and it is shown as month name, day and year in the
    // default locale. The raw value is also kept.
    return ContactModel(
        id, account_id, associated_identity_id, givenCard?.name.orEmpty(), givenCard?.color ?: 0,
        SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(Date(created_at)), live_contact, color, created_at,
        displayName(fullName?.prefix, fullName?.given, fullName?.middle, fullName?.family, fullName?.suffix),
        ContactModel.Name(fullName?.prefix, fullName?.given, fullName?.middle, fullName?.family, fullName?.suffix),
        details.avatar?.let { ContactModel.Avatar(it.uri, it.variants.video_large) }, details.logo?.let { ContactModel.Logo(it.uri) },
        details.business_card?.let { ContactModel.BusinessCard(it.uri) },
        details.title?.text.orEmpty(), details.company?.name.orEmpty(), details.headline?.text.orEmpty(), contact_sources,
        details.phones.map { ContactModel.Phone(it.e164, display(it.e164, it.extension), it.label) },
        details.emails.map { ContactModel.Email(it.text, it.label.orEmpty()) },
        details.addresses.map { ContactModel.Address(it.text, it.label.orEmpty()) },
        details.urls.map { ContactModel.Url(it.uri, it.text, it.label) },
        details.notes.map { ContactModel.Note(it.text) })
}

/** The contacts as ContactModel, with the account's cards read for their receiver identities. */
internal suspend fun ApiService.toContactModels(contacts: List<UnifiedContactModel>): List<ContactModel> {
    // Makes one getCards request per call, even for a single contact. If that request fails, the
    // whole conversion fails and the caller's firebaseCall returns FirebaseError.
    val cards = getCards(EMPTY).result.cards
    return contacts.map { it.toContactModel(cards) }
}

/** The details input of a card or contact; a link's label is the server's to find from its address. */
private fun detailsInput(
    name: UpdateDetailsInput.UpdateNameInput, title: String, company: String, avatar: String?, logo: String?, headline: String,
    phones: List<Pair<String, String?>>, emails: List<Pair<String, String?>>, addresses: List<Pair<String, String?>>,
    urls: List<String>, notes: List<String>
) = UpdateDetailsInput(
    name, title.takeIf { it.isNotBlank() }?.let { UpdateDetailsInput.UpdateTitleInput(it) },
    company.takeIf { it.isNotBlank() }?.let { UpdateDetailsInput.UpdateCompanyInput(it) },
    avatar?.let { UpdateDetailsInput.UpdateAvatarInput(it) }, logo?.let { UpdateDetailsInput.UpdateLogoInput(it) },
    headline.takeIf { it.isNotBlank() }?.let { UpdateDetailsInput.UpdateHeadlineInput(it) },
    emails.map { (text, label) -> UpdateDetailsInput.UpdateEmailInput(text, label?.takeIf { it.isNotEmpty() }) },
    addresses.map { (text, label) -> UpdateDetailsInput.UpdateAddressInput(text, label?.takeIf { it.isNotEmpty() }) },
    urls.map { UpdateDetailsInput.UpdateUrlInput(it) }, notes.map { UpdateDetailsInput.UpdateNoteInput(it) }, listOf(),
    phones.map { (e164, label) -> UpdateDetailsInput.UpdatePhoneInput(e164, null, label?.takeIf { it.isNotEmpty() }) })

/**
 * UpdateNameInput takes given, middle, family, prefix and suffix in that order, so the parts are
 * passed in that order rather than UsersName's. In detailsInput, a blank title, company or
 * headline and an empty label each become null.
 */
private fun CardModel.toDetailsInput() = detailsInput(
    usersName.run { UpdateDetailsInput.UpdateNameInput(given, middle, family, prefix, suffix) }, title, company, avatar?.imageUri,
    logo?.uri, headline, phones.map { it.e164 to it.label }, emails.map { it.text to it.label }, addresses.map { it.text to it.label },
    urls.map { it.uri }, notes.map { it.text })

// The add and update inputs have the same wire shape, so one converts to the other through JSON.
// A card made or saved here doesn't accept exchange requests by itself (no screen sets that).
internal fun CardModel.toAddInput() =
    AddCardInput(isPublic, color, false, identityName, order, gson.fromJson(gson.toJsonTree(toDetailsInput()), AddCardInput.AddDetailsInput::class.java))

/**
 * Unlike toAddInput, this passes the details input straight through and adds the card's id and the
 * account id.
 */
internal fun CardModel.toUpdateInput(accountId: String) = UpdateCardInput(id, isPublic, color, false, identityName, order, accountId, toDetailsInput())

/**
 * Builds the same details input as for a card, then converts it through JSON into the contact's
 * own type. Gson ignores fields that type lacks and leaves unmatched ones unset, so the two shapes
 * must keep their field names in step.
 */
internal fun ContactModel.toUpdateInput() = UpdateContactInput(id, gson.fromJson(gson.toJsonTree(detailsInput(
    name.run { UpdateDetailsInput.UpdateNameInput(given, middle, family, prefix, suffix) }, title, company, avatar?.imageUri,
    logo?.uri, headline, phones.map { it.e164 to it.label }, emails.map { it.text to it.label }, addresses.map { it.text to it.label },
    urls.map { it.uri }, notes.map { it.text })), UpdateContactInput.UpdateDetailsInput::class.java))
