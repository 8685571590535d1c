// Server replacement (see Server.kt): the functions the app calls and the data they keep.
package backend

import play.me.hihello.app.data.models.AccountAppPassword
import play.me.hihello.app.data.models.AccountAppPasswordCreated
import play.me.hihello.app.data.models.AccountAppPasswords
import play.me.hihello.app.data.models.CardScanAccountStatus
import play.me.hihello.app.data.models.CardScanAccountStatus.HiHelloCardScanJob
import play.me.hihello.app.data.models.HiHelloAccount
import play.me.hihello.app.data.models.ShareStatus
import play.me.hihello.app.data.models.SupportRequestModel
import play.me.hihello.app.data.models.api.EmptyRequest
import play.me.hihello.app.data.models.api.EmptyResponse
import play.me.hihello.app.data.models.api.account.AssociateMessagingRegistrationDataModel
import play.me.hihello.app.data.models.api.account.AssociateMessagingRegistrationRequestModel
import play.me.hihello.app.data.models.api.account.OnboardingRequestModel
import play.me.hihello.app.data.models.api.cardscanjob.CardScanJobResponseDataModel
import play.me.hihello.app.data.models.api.cardscanjob.CreateCardScanJobRequest
import play.me.hihello.app.data.models.api.contact.ContactHealingRequest
import play.me.hihello.app.data.models.api.contact.ContactHealingResponseDataModel
import play.me.hihello.app.data.models.api.contact.DeleteContactRequest
import play.me.hihello.app.data.models.api.contact.ExportContactsResponseDataModel
import play.me.hihello.app.data.models.api.contact.SharedCardForAppRequest
import play.me.hihello.app.data.models.api.contact.UnifiedContactModel
import play.me.hihello.app.data.models.api.contact.UnifiedContactModel.ContactSource
import play.me.hihello.app.data.models.api.contact.UnifiedContactModel.MergedDetails
import play.me.hihello.app.data.models.api.contact.UnifiedContactModelWrapper
import play.me.hihello.app.data.models.api.contact.UnifiedContactModels
import play.me.hihello.app.data.models.api.contact.UpdateAssociatedIdRequest
import play.me.hihello.app.data.models.api.contact.UpdateContactInputWrapper
import play.me.hihello.app.data.models.api.identity.AddCardInput
import play.me.hihello.app.data.models.api.identity.AddCardInput.AddDetailsInput
import play.me.hihello.app.data.models.api.identity.AddCardInputWrapper
import play.me.hihello.app.data.models.api.identity.CardDataModel
import play.me.hihello.app.data.models.api.identity.CardDataModel.Details
import play.me.hihello.app.data.models.api.identity.CardIdentities
import play.me.hihello.app.data.models.api.identity.CardIdentity
import play.me.hihello.app.data.models.api.identity.DeleteCardRequest
import play.me.hihello.app.data.models.api.identity.ShareCardByEmailRequest
import play.me.hihello.app.data.models.api.identity.ShareToExchangeTokenDataModel
import play.me.hihello.app.data.models.api.identity.ShareToExchangeTokenRequest
import play.me.hihello.app.data.models.api.identity.UpdateCardInputWrapper
import play.me.hihello.app.data.models.api.identity.UpdateCardOrderRequest
import play.me.hihello.app.data.models.api.sharetoken.ShareToExchangeIdentityTokenDataModel
import play.me.hihello.app.data.models.api.sharetoken.ShareToExchangeIdentityTokenDataModel.ShareToExchangeIdentityToken
import play.me.hihello.app.data.models.api.sharetoken.ShareTokenDataModel
import play.me.hihello.app.data.models.api.sharetoken.ShareTokenRequest
import play.me.hihello.app.data.models.api.sharetoken.ShareTokenResponse

private const val DAY = 24 * 60 * 60 * 1000L
private val now get() = System.currentTimeMillis()

private fun notFound(what: String): Nothing = throw Server.Fail(404, "NOT_FOUND", "No such $what.")

/** One user's data. What the app only sends (support, exports, emails...) is recorded here. */
class Account(val id: String, val email: String) {
    val cards = mutableListOf<CardDataModel>()
    val contacts = mutableListOf<UnifiedContactModel>()
    var options = HiHelloAccount.CardDavOptions()
    val appPasswords = mutableListOf<AccountAppPassword>()
    val scanJobs = mutableListOf<HiHelloCardScanJob>()
    var scanLimit = 10
    val moreScansRequests = mutableListOf<Long>()
    val supportMessages = mutableListOf<SupportRequestModel>()
    val messagingTokens = mutableListOf<AssociateMessagingRegistrationDataModel.Token>()
    val exports = mutableListOf<String>()
    val cardsSentByEmail = mutableListOf<ShareCardByEmailRequest>()
    val healingRequests = mutableListOf<ContactHealingResponseDataModel.HealingRequest>()

    internal fun card(id: String?) = cards.find { it.id == id } ?: notFound("card")
    internal fun contact(id: String?) = contacts.find { it.id == id } ?: notFound("contact")

    /** Moves the card [id] to the place [order] (from 0) and numbers all cards in their order; answers the card. */
    internal fun place(id: String?, order: Int): CardDataModel {
        val ordered = cards.sortedBy { it.order }.toMutableList()
        val card = card(id)
        ordered.remove(card)
        ordered.add(order.coerceIn(0, ordered.size), card)
        cards.clear()
        ordered.mapIndexedTo(cards) { i, c -> c.copy(order = i) }
        return card(id)
    }

    /** Puts [new] in the place of [old], or adds it. */
    internal fun put(old: UnifiedContactModel?, new: UnifiedContactModel): UnifiedContactModelWrapper {
        if (old == null) contacts.add(new) else contacts[contacts.indexOf(old)] = new
        return UnifiedContactModelWrapper(new)
    }
}

/** [from] gave its card [fromCard] for [to]'s card [toCard] and waits for [to]'s answer. */
internal class ExchangeRequest(val id: String, val to: String, val toCard: String, val from: String, val fromCard: String, val requestedAt: Long) {
    var status = ShareStatus.PENDING
}

/** The card a link names, its owner, and the share token or exchange request the link carried. */
private class Shared(val owner: Account, val card: CardDataModel, val token: ShareTokenDataModel?, val request: ExchangeRequest?)

internal fun Server.registerFunctions() {
    // account
    function<EmptyRequest>("getAccount") { HiHelloAccount(carddav_options = options) }
    function<HiHelloAccount.CardDavOptions>("updateAccountOptions") { options = it; HiHelloAccount(carddav_options = options) }
    function<OnboardingRequestModel>("onboard") { r ->
        val details = AddDetailsInput(
            name = AddDetailsInput.AddNameInput(r.first_name, null, r.last_name, null, null),
            title = r.title.takeIf { it.isNotBlank() }?.let { AddDetailsInput.AddTitleInput(it) },
            company = r.company.takeIf { it.isNotBlank() }?.let { AddDetailsInput.AddCompanyInput(it) },
            avatar = r.photo.takeIf { it.isNotBlank() }?.let { AddDetailsInput.AddAvatarInput(it) },
            emails = listOfNotNull(r.email.takeIf { it.isNotBlank() }?.let { AddDetailsInput.AddEmailInput(it) }),
            phones = listOfNotNull(r.phone?.let { AddDetailsInput.AddPhoneInput(it) }))
        val card = addCard(this, AddCardInput(true, 0, false, r.company.ifBlank { "Personal" }, cards.size, details))
        // Onboarding that began at someone's link exchanges with it; a stale link is no reason to fail.
        r.token?.let { token -> runCatching { exchange(this, ShareToExchangeTokenRequest(token, r.public_id, card.id)) } }
        CardIdentity(card)
    }
    function<EmptyRequest>("deleteAccount") {
        accounts.remove(id)
        shareTokens.removeAll { t -> t.account_id == id }
        requests.removeAll { r -> r.to == id || r.from == id }
        EmptyResponse()
    }
    function<EmptyRequest>("exportContacts") {
        exports.add(email)
        ExportContactsResponseDataModel("${contacts.size} contacts", "Your contacts will be sent to $email.")
    }
    function<AssociateMessagingRegistrationRequestModel>("associateMessagingRegistration") { r ->
        val old = messagingTokens.find { it.id == r.device_id }
        val token = AssociateMessagingRegistrationDataModel.Token(r.device_id, old?.added_at ?: now, now, 1, r.token, id)
        messagingTokens.remove(old)
        messagingTokens.add(token)
        AssociateMessagingRegistrationDataModel(token)
    }
    function<EmptyRequest>("getAppPasswords") { AccountAppPasswords(appPasswords) }
    function<AccountAppPassword>("createAppPassword") { r ->
        AccountAppPasswordCreated(now, r.label, newId(), newId(16)).also { appPasswords.add(AccountAppPassword(it.added_at, it.label, it.id)) }
    }
    function<AccountAppPassword>("deleteAppPassword") { r -> appPasswords.removeAll { it.id == r.id }; AccountAppPasswords(appPasswords) }
    function<SupportRequestModel>("sendSupportMessage") { supportMessages.add(it); EmptyResponse() }

    // cards
    function<EmptyRequest>("getCards") { CardIdentities(cards) }
    function<AddCardInputWrapper>("addCard") { CardIdentity(addCard(this, it.card)) }
    function<UpdateCardInputWrapper>("updateCard") { r ->
        val old = card(r.card.id)
        val input = r.card
        cards[cards.indexOf(old)] = old.copy(public = input.public, color = input.color, auto_accept_requests = input.auto_accept_requests,
            name = input.name, updated_at = now, details = details(input.details))
        CardIdentity(place(old.id, input.order))
    }
    function<DeleteCardRequest>("deleteCard") { r ->
        cards.remove(card(r.id))
        shareTokens.removeAll { it.identity_id == r.id }
        EmptyResponse()
    }
    function<UpdateCardOrderRequest>("updateCardOrder") { r -> place(r.id, r.order); CardIdentities(cards) }

    // contacts
    function<EmptyRequest>("getContacts") { UnifiedContactModels(contacts) }
    function<UpdateContactInputWrapper>("updateContact") { r ->
        val old = contact(r.contact.id)
        val details = convert<MergedDetails>(details(r.contact.merged_details)).copy(business_card = old.merged_details.business_card)
        put(old, old.copy(merged_details = details, updated_at = now))
    }
    function<DeleteContactRequest>("deleteContact") { contacts.remove(contact(it.id)); EmptyResponse() }
    function<UpdateAssociatedIdRequest>("updateAssociatedId") { r ->
        val old = contact(r.contact_id)
        put(old, old.copy(associated_identity_id = card(r.identity_id).id, updated_at = now))
    }
    // Healing takes the current details of the card the contact came from (status 1); a contact
    // with no such card keeps its request open (status 0).
    function<ContactHealingRequest>("healContact") { r ->
        var contact = contact(r.unified_contact_id)
        val source = accounts.values.flatMap { it.cards }.find { it.id in contact.contact_ids }
        if (source != null) {
            val details = convert<MergedDetails>(source.details).copy(business_card = contact.merged_details.business_card)
            contact = put(contact, contact.copy(merged_details = details, updated_at = now)).contact
        }
        val request = ContactHealingResponseDataModel.HealingRequest(newId(), id, contact.id, if (source != null) 1 else 0,
            convert(contact.merged_details), now + 7 * DAY, now, now)
        healingRequests.add(request)
        ContactHealingResponseDataModel(request)
    }

    // share and exchange
    function<ShareTokenRequest>("getShareToken") { r ->
        val card = card(r.identity_id)
        val secret = newId(12)
        val token = shareTokens.find { it.identity_id == card.id && it.expires > now }
            ?: ShareTokenDataModel(newId(), now + 30 * DAY, id, card.id!!, 0, 1, secret, now, r.device_id, link(card.public_id, secret), 0, 0)
                .also { shareTokens.add(it) }
        ShareTokenResponse(token)
    }
    function<SharedCardForAppRequest>("getSharedCard") { r ->
        val shared = resolve(this, r.secret, r.public_id)
        shared.token?.let { shareTokens[shareTokens.indexOf(it)] = it.copy(view_count = it.view_count + 1) }
        UnifiedContactModelWrapper(contactOf(shared.card, shared.owner.id, null))
    }
    function<ShareToExchangeTokenRequest>("exchange") { exchange(this, it) }
    function<EmptyRequest>("getExchangeRequests") {
        ShareToExchangeIdentityTokenDataModel(requests.filter { it.to == id && it.status == ShareStatus.PENDING }.mapNotNull { r ->
            accounts[r.from]?.cards?.find { it.id == r.fromCard }?.let { card ->
                ShareToExchangeIdentityToken(r.id, r.requestedAt, name(card), ContactSource.SHARE_TO_EXCHANGE.ordinal,
                    card.details.avatar?.uri.orEmpty(), r.requestedAt, r.status)
            }
        })
    }
    function<ShareToExchangeTokenRequest>("ignoreExchangeRequest") { r ->
        val request = requests.find { it.id == r.secret && it.to == id } ?: notFound("request")
        val card = accounts[request.from]?.cards?.find { it.id == request.fromCard } ?: notFound("card")
        request.status = ShareStatus.IGNORED
        ShareToExchangeTokenDataModel(ShareToExchangeTokenDataModel.Token(request.id, name(card), card.details.avatar?.uri.orEmpty(),
            ContactSource.SHARE_TO_EXCHANGE.ordinal, request.status, request.requestedAt + 30 * DAY, request.requestedAt))
    }
    function<ShareCardByEmailRequest>("shareCardByEmail") { r -> resolve(this, r.secret, r.public_id); cardsSentByEmail.add(r); EmptyResponse() }

    // scan: each job makes (or, for a rescan, updates) a contact that holds the scanned image
    function<EmptyRequest>("getCardScanStatus") { scanStatus() }
    function<EmptyRequest>("requestMoreScans") { moreScansRequests.add(now); scanStatus() }
    function<CreateCardScanJobRequest>("createCardScanJob") { r ->
        val card = card(r.associated_identity_id)
        if (scanJobs.count { it.created_at > now - 30 * DAY } >= scanLimit) throw Server.Fail(429, "RESOURCE_EXHAUSTED", "No scans left.")
        val previous = scanJobs.find { it.id == r.previous_job_id }
        val old = contacts.find { it.id == previous?.contact_id }
        val image = MergedDetails.BusinessCard(r.storage_uri, MergedDetails.BusinessCard.Variants(r.storage_uri, r.storage_uri, null))
        val notes = listOfNotNull(r.private_note?.let { MergedDetails.Note(it) })
        val details = old?.merged_details?.copy(business_card = image)
            ?: MergedDetails(null, null, null, null, null, image, null, listOf(), listOf(), listOf(), notes, listOf(), listOf())
        val contact = old?.copy(merged_details = details, updated_at = now)
            ?: UnifiedContactModel(newId(), id, card.id, listOf(ContactSource.SCAN.ordinal), card.color, false, now, now, listOf(), details)
        put(old, contact)
        val job = HiHelloCardScanJob(newId(), id, CardScanAccountStatus.HIHELLO_REVIEW_SINGLE_IMAGE, contact.id, previous?.id, null, 1,
            now, now, null, CardScanAccountStatus.PROCESSING, HiHelloCardScanJob.CardScanJobMetadata(card.id!!, r.storage_uri))
        previous?.let { scanJobs[scanJobs.indexOf(it)] = it.copy(next_job_id = job.id) }
        scanJobs.add(0, job)
        CardScanJobResponseDataModel(CardScanJobResponseDataModel.CardScanJob(job.id, id, job.type, 1, contact.id, previous?.id.orEmpty(),
            job.created_at, now, 0, job.state, mapOf("associated_identity_id" to card.id!!, "storage_uri" to r.storage_uri)))
    }
}

private inline fun <reified T> Server.convert(from: Any): T = gson.fromJson(gson.toJsonTree(from), T::class.java)

/** Card details from an add/update input (same field names): images get their variants, links a label. */
private fun Server.details(input: Any): Details {
    val converted = convert<Details>(input)
    return converted.copy(
        avatar = converted.avatar?.let { Details.Avatar(it.uri, Details.Avatar.Variants(it.uri, it.uri, null)) },
        logo = converted.logo?.let { Details.Logo(it.uri, Details.Logo.Variants(it.uri, it.uri)) },
        urls = converted.urls.mapNotNull { (it.uri as String?)?.let(::url) },
        phones = converted.phones.filter { (it.e164 as String?) != null })
}

/** A link's label is the service its host names (youtu.be is YouTube), else "website". */
private fun url(uri: String): Details.Url {
    val text = uri.substringAfter("://").trimEnd('/')
    val host = text.substringBefore('/').lowercase().replace("youtu.be", "youtube")
    val label = Details.Url.Label.values().firstOrNull { host.contains(it.value) } ?: Details.Url.Label.WEBSITE
    return Details.Url(uri, text, label.value)
}

private fun name(card: CardDataModel) = listOfNotNull(card.details.name?.given, card.details.name?.family).joinToString(" ")

private fun Server.link(publicId: String?, secret: String?) = "${baseUrl}share?public_id=$publicId" + (secret?.let { "&secret=$it" } ?: "")

private fun Account.scanStatus() = CardScanAccountStatus(30 * DAY, scanJobs.toList(), scanLimit)

private fun Server.addCard(account: Account, input: AddCardInput): CardDataModel {
    val publicId = newId(8)
    return CardDataModel(newId(), account.id, input.public, input.color, publicId, link(publicId, null), input.auto_accept_requests,
        now, now, input.name, input.order, details(input.details)).also { account.cards.add(it) }.let { account.place(it.id, input.order) }
}

/** A card as a contact of [accountId] that was given the card [given] for it. */
private fun Server.contactOf(card: CardDataModel, accountId: String, given: String?) = UnifiedContactModel(newId(), accountId, given,
    listOf(ContactSource.SHARE_TO_EXCHANGE.ordinal), card.color, true, now, now, listOf(card.id!!), convert(card.details))

/** Makes [card] a contact of [account] (or renews the one made of it before) for its card [given]. */
private fun Server.give(account: Account, card: CardDataModel, given: String?): UnifiedContactModelWrapper {
    val old = account.contacts.find { card.id in it.contact_ids }
    val contact = contactOf(card, account.id, given)
    return account.put(old, old?.let { contact.copy(id = it.id, created_at = it.created_at) } ?: contact)
}

/**
 * The card a share token's secret, a pending request to [caller] or a public card's id names;
 * anything else is NOT_FOUND, which the app tells apart as an invalid link.
 */
private fun Server.resolve(caller: Account, secret: String?, publicId: String?): Shared {
    val token = shareTokens.find { it.secret == secret && it.expires > now }
    val request = requests.find { it.id == secret && it.to == caller.id && it.status == ShareStatus.PENDING }
    val public = accounts.values.flatMap { it.cards }.find { secret == null && it.public_id == publicId && it.public }
    val (ownerId, cardId) = token?.let { it.account_id to it.identity_id } ?: request?.let { it.from to it.fromCard }
        ?: public?.let { it.account_id to it.id } ?: notFound("share link")
    val owner = accounts[ownerId] ?: notFound("share link")
    return Shared(owner, owner.cards.find { it.id == cardId } ?: notFound("share link"), token, request)
}

/**
 * The caller gives its card for the shared one and gets that as a contact. The owner gets the
 * caller's card at once if its card accepts requests by itself or the link was the owner's own
 * request, else the request waits in the owner's list.
 */
private fun Server.exchange(caller: Account, r: ShareToExchangeTokenRequest): UnifiedContactModelWrapper {
    val shared = resolve(caller, r.secret, r.public_id)
    if (shared.owner == caller) throw Server.Fail(400, "FAILED_PRECONDITION", "This card is your own.")
    val mine = caller.card(r.identity_id)
    val contact = give(caller, shared.card, mine.id)
    when {
        shared.request != null -> shared.request.status = ShareStatus.EXCHANGED
        shared.card.auto_accept_requests -> give(shared.owner, mine, shared.card.id)
        requests.none { it.from == caller.id && it.toCard == shared.card.id && it.status == ShareStatus.PENDING } ->
            requests.add(ExchangeRequest(newId(), shared.owner.id, shared.card.id!!, caller.id, mine.id!!, now))
    }
    shared.token?.let { shareTokens[shareTokens.indexOf(it)] = it.copy(exchange_count = it.exchange_count + 1) }
    return contact
}
