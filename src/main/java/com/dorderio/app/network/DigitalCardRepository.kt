/*
 * Builds digital-card JSON payloads and wraps the card, slug and logo-search HTTP calls made
 * through ApiService. Each suspend call runs on the IO dispatcher. Each returns the HTTP status,
 * and some also return the parsed result. Create, update, delete and list calls use
 * AppConfig.aiBackendUrl, and on success they keep the shared Cache.digitalCards list in step, so
 * later getCards calls can skip the network. Logo searches go to a separate public service and are
 * cached per brand string in Cache.companyLogos.
 */
package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CardItemType
import com.dorderio.app.model.CompanyLogo
import com.dorderio.app.model.DigitalCard
import com.dorderio.app.utilities.newJsonObject
import com.dorderio.app.utilities.toHttpParams
import com.dorderio.app.utilities.usageHash
import com.dorderio.app.utilities.usagePrefs
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.util.normalizedTitle
import app.dispatch.CoroutineDispatchers
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * There is a single injected instance. All card state lives in the global Cache object, not in
 * this class, so every caller sees the same cached list.
 */
@Singleton
class DigitalCardRepository @Inject constructor(
    private val api: ApiService,
    @Named("Dispatchers") private val dispatchers: CoroutineDispatchers
) {
    companion object {
        /**
         * Adds one card item only when the payload has a non-whitespace character; null, empty and
         * blank strings are dropped. sortIndex is the enum ordinal, so display order comes from
         * CardItemType's declaration order rather than from the order of these calls.
         */
        private fun putItem(array: JSONArray, payload: String?, type: CardItemType) {
            if (!payload.isNullOrBlank()) array.put(newJsonObject()
                .put("sortIndex", type.ordinal)
                .put("type", type.typeName())
                .put("title", type.title())
                .put("payload", payload)
            )
        }
    }

    /**
     * Turns the flat field list into the request body: top-level layout and display settings plus
     * an items array that holds one entry per non-blank field. createCard and updateCard both call
     * it, then convert the result with toHttpParams. Fields left at their null default simply
     * produce no item.
     */
    fun buildCardJson(
        layoutId: Int,
        accentColor: String,
        slug: String? = null,
        logoUrl: String?,
        profilePicUrl: String?,
        coverImageUrl: String?,
        addLogoQr: Boolean = false,
        addWhereMet: Boolean = false,
        version: Int,
        firstName: String?,
        lastName: String?,
        email: String?,
        phoneNumber: String?,
        company: String?,
        job: String?,
        companyWebsite: String?,
        link: String? = null,
        linkedIn: String? = null,
        instagram: String? = null,
        x: String? = null,
        facebook: String? = null,
        threads: String? = null,
        youtube: String? = null,
        tiktok: String? = null,
        snapchat: String? = null,
        github: String? = null,
        twitch: String? = null,
        yelp: String? = null,
        whatsapp: String? = null,
        telegram: String? = null,
        signal: String? = null,
        discord: String? = null,
        skype: String? = null,
        calendly: String? = null,
        prefix: String? = null,
        middleName: String? = null,
        suffix: String? = null,
        maidenName: String? = null,
        preferredName: String? = null,
        pronouns: String? = null,
        department: String? = null,
        headline: String? = null,
        accreditations: List<String>? = null,
        address: String? = null,
        venmo: String? = null,
        paypal: String? = null,
        cashapp: String? = null,
        pinterest: String? = null,
        stackoverflow: String? = null
    ): JSONObject {
        // The order of the putItem calls only sets the position within the JSON array; each item
        // carries its own sortIndex for ordering.
        val items = JSONArray()
        putItem(items, address, CardItemType.ADDRESS)
        putItem(items, venmo, CardItemType.VENMO)
        putItem(items, paypal, CardItemType.PAYPAL)
        putItem(items, cashapp, CardItemType.CASHAPP)
        putItem(items, pinterest, CardItemType.PINTEREST)
        putItem(items, stackoverflow, CardItemType.STACKOVERFLOW)
        putItem(items, firstName, CardItemType.FIRST_NAME)
        putItem(items, lastName, CardItemType.SURNAME)
        putItem(items, job, CardItemType.JOB_TITLE)
        putItem(items, company, CardItemType.COMPANY)
        putItem(items, email, CardItemType.EMAIL)
        putItem(items, phoneNumber, CardItemType.PHONE)
        putItem(items, companyWebsite, CardItemType.COMPANY_WEBSITE)
        putItem(items, link, CardItemType.LINK)
        putItem(items, linkedIn, CardItemType.LINKEDIN)
        putItem(items, instagram, CardItemType.INSTAGRAM)
        putItem(items, x, CardItemType.X)
        putItem(items, facebook, CardItemType.FACEBOOK)
        putItem(items, threads, CardItemType.THREADS)
        putItem(items, youtube, CardItemType.YOUTUBE)
        putItem(items, tiktok, CardItemType.TIKTOK)
        putItem(items, snapchat, CardItemType.SNAPCHAT)
        putItem(items, github, CardItemType.GITHUB)
        putItem(items, twitch, CardItemType.TWITCH)
        putItem(items, yelp, CardItemType.YELP)
        putItem(items, whatsapp, CardItemType.WHATSAPP)
        putItem(items, telegram, CardItemType.TELEGRAM)
        putItem(items, signal, CardItemType.SIGNAL)
        putItem(items, discord, CardItemType.DISCORD)
        putItem(items, calendly, CardItemType.CALENDLY)
        putItem(items, prefix, CardItemType.PREFIX)
        putItem(items, middleName, CardItemType.MIDDLE_NAME)
        putItem(items, suffix, CardItemType.SUFFIX)
        putItem(items, maidenName, CardItemType.MAIDEN_NAME)
        putItem(items, preferredName, CardItemType.PREFERRED_NAME)
        putItem(items, pronouns, CardItemType.PRONOUNS)
        putItem(items, department, CardItemType.DEPARTMENT)
        putItem(items, headline, CardItemType.HEADLINE)
        // Accreditations become a single item whose payload is the list serialized as a JSON array
        // string. For example, ["MBA","PhD"] becomes the payload string ["MBA","PhD"], not a
        // nested array. An empty or null list adds nothing.
        if (!accreditations.isNullOrEmpty()) {
            val type = CardItemType.ACCREDITATIONS
            items.put(newJsonObject()
                .put("sortIndex", type.ordinal)
                .put("type", type.typeName())
                .put("title", type.title())
                .put("payload", JSONArray(accreditations).toString())
            )
        }
        // slug is written unconditionally, whereas the three image URLs are added only when they
        // are non-null.
        return newJsonObject().apply {
            put("layoutId", layoutId)
            put("accentColor", accentColor)
            put("slug", slug)
            if (logoUrl != null) put("logoUrl", logoUrl)
            if (profilePicUrl != null) put("profilePicUrl", profilePicUrl)
            if (coverImageUrl != null) put("coverImageUrl", coverImageUrl)
            put("addLogoQr", addLogoQr)
            put("addWhereMet", addWhereMet)
            put("version", version)
            put("items", items)
        }
    }

    /**
     * Returns only the HTTP status of the slug lookup and ignores any body, so callers must read
     * availability from the status code.
     */
    suspend fun checkSlug(slug: String): Int = withContext(dispatchers.io) {
        api.request<Any>(
            "slugs/$slug",
            env = AppConfig.aiBackendUrl
        ).status
    }

    suspend fun createCard(
        layoutId: Int,
        accentColor: String,
        logoUrl: String?,
        profilePicUrl: String?,
        coverImageUrl: String?,
        version: Int,
        firstName: String?,
        lastName: String?,
        email: String?,
        phoneNumber: String?,
        company: String?,
        job: String?,
        companyWebsite: String?
    ): Pair<Int, DigitalCard?> = withContext(dispatchers.io) {
        // createCard sends no slug, leaves addLogoQr and addWhereMet at false, and leaves every
        // social or extra field null, so the new card carries only the basic contact items.
        val params = buildCardJson(layoutId, accentColor, null, logoUrl, profilePicUrl, coverImageUrl, version = version, firstName = firstName, lastName = lastName, email = email, phoneNumber = phoneNumber, company = company, job = job, companyWebsite = companyWebsite).toHttpParams()
        val response = api.request<DigitalCard>(
            "cards",
            params = params,
            env = AppConfig.aiBackendUrl,
            doNotAppendCredentials = false,
            method = MethodType.POST,
        )
        val result = if (response.success) {
            val card = response.result
            // A successful response with a card appends it to the cached list if one exists. A
            // successful response without a parsed card clears the cache, which forces the next
            // getCards to refetch.
            if (card != null) Cache.digitalCards?.add(card) else Cache.digitalCards = null
            card
        } else null
        // On failure the card is null and only the status is meaningful.
        response.status to result
    }

    suspend fun deleteCard(id: String): Int = withContext(dispatchers.io) {
        val response = api.request<Any>(
            "cards/$id",
            env = AppConfig.aiBackendUrl,
            doNotAppendCredentials = false,
            method = MethodType.DELETE
        )
        // The cache is touched only after a confirmed delete. All entries with that id are
        // removed, and a null cache is left alone.
        if (response.success) {
            Cache.digitalCards?.removeAll { it.id == id }
        }
        response.status
    }

    /**
     * Unless ignoreCache is true, a non-null cached list short-circuits the request and is
     * reported with a status of 200, even though no network call was made.
     */
    suspend fun getCards(ignoreCache: Boolean): Pair<Int, List<DigitalCard>?> = withContext(dispatchers.io) {
        if (!ignoreCache) {
            val cached = Cache.digitalCards
            if (cached != null) return@withContext 200 to cached
        }
        // Captures a hash of the current usage identity before the request, so it can be compared
        // after the response arrives.
        val originalHash = usageHash()
        val response = api.request<List<DigitalCard>>(
            "cards",
            env = AppConfig.aiBackendUrl,
            doNotAppendCredentials = false
        )
        val result = if (response.success) {
            val list = response.result
            if (list != null) {
                // Only cache the cards if the signed-in user did not change during the request
                if (originalHash == usageHash()) {
                    // The confetti flag is set only when two or more cards come back. A single
                    // card leaves the preference untouched.
                    if (list.isNotEmpty() && list.size > 1) usagePrefs().putBoolean2("prefsKeyShownCardConfetti", true)
                    // Stores a mutable copy so that createCard, deleteCard and updateCard can edit
                    // the cached list in place.
                    Cache.digitalCards = list.toMutableList()
                    // Records when the cards list was refreshed, keyed by the normalized title of
                    // the DIGITAL_CARDS screen.
                    AppHooks.recyclerCache?.setCacheAge(Screen.DIGITAL_CARDS.name.normalizedTitle, System.currentTimeMillis())
                }
                // The fetched list is still returned to the caller when the identity changed
                // mid-request; it just isn't cached.
                list
            } else null
        } else null
        response.status to result
    }

    /**
     * Looks up logos for a brand. Results are cached under the exact brand string, so "Acme" and
     * "acme" are fetched and stored separately. A cache hit returns status 200 without a request.
     */
    suspend fun searchLogo(brand: String): Pair<Int, List<CompanyLogo>?> = withContext(dispatchers.io) {
        val cached = Cache.companyLogos[brand]
        if (cached != null) return@withContext 200 to cached
        // This request targets an external logo service and sets doNotAppendCredentials to true,
        // unlike the card calls.
        val response = api.request<List<CompanyLogo>>(
            "search?q=${URLEncoder.encode(brand, "utf-8")}",
            env = "https://api.logo.dev/",
            doNotAppendCredentials = true
        )
        val result = if (response.success) {
            val logos = response.result
            if (logos != null) {
                // Only successful, parsed results are cached. Failures leave no entry, so the next
                // search for the same brand retries.
                Cache.companyLogos[brand] = logos
                logos
            } else null
        } else null
        response.status to result
    }

    suspend fun updateCard(
        id: String,
        layoutId: Int,
        accentColor: String,
        slug: String?,
        logoUrl: String?,
        profilePicUrl: String?,
        coverImageUrl: String?,
        addLogoQr: Boolean,
        addWhereMet: Boolean,
        version: Int,
        firstName: String?,
        lastName: String?,
        email: String?,
        phoneNumber: String?,
        company: String?,
        job: String?,
        companyWebsite: String?,
        link: String?,
        linkedIn: String?,
        instagram: String?,
        x: String?,
        facebook: String?,
        threads: String?,
        youtube: String?,
        tiktok: String?,
        snapchat: String?,
        github: String?,
        twitch: String?,
        yelp: String?,
        whatsapp: String?,
        telegram: String?,
        signal: String?,
        discord: String?,
        calendly: String?,
        prefix: String?,
        middleName: String?,
        suffix: String?,
        maidenName: String?,
        preferredName: String?,
        pronouns: String?,
        department: String?,
        headline: String?,
        accreditations: List<String>?,
        address: String?,
        venmo: String?,
        paypal: String?,
        cashapp: String?,
        pinterest: String?,
        stackoverflow: String?
    ): Pair<Int, DigitalCard?> = withContext(dispatchers.io) {
        // Rebuilds the complete card body from every field. Any field passed as null or blank is
        // omitted from the items sent, so callers must pass the current values of fields they want
        // to keep.
        val params = buildCardJson(
            layoutId, accentColor, slug, logoUrl, profilePicUrl, coverImageUrl,
            addLogoQr = addLogoQr, addWhereMet = addWhereMet, version = version,
            firstName = firstName, lastName = lastName, email = email,
            phoneNumber = phoneNumber, company = company, job = job,
            companyWebsite = companyWebsite, link = link, linkedIn = linkedIn,
            instagram = instagram, x = x, facebook = facebook, threads = threads,
            youtube = youtube, tiktok = tiktok, snapchat = snapchat, github = github,
            twitch = twitch, yelp = yelp, whatsapp = whatsapp, telegram = telegram,
            signal = signal, discord = discord, calendly = calendly,
            prefix = prefix, middleName = middleName, suffix = suffix,
            maidenName = maidenName, preferredName = preferredName, pronouns = pronouns,
            department = department, headline = headline, accreditations = accreditations,
            address = address, venmo = venmo, paypal = paypal, cashapp = cashapp,
            pinterest = pinterest, stackoverflow = stackoverflow
        ).apply {
            // The id goes into the body as well as the request path.
            put("id", id)
        }
        val response = api.request<DigitalCard>(
            "cards/$id",
            params = params.toHttpParams(),
            env = AppConfig.aiBackendUrl,
            doNotAppendCredentials = false,
            method = MethodType.PUT,
        )
        val result = if (response.success) {
            val card = response.result
            if (card != null) {
                // Replaces the cached card with the same id at its existing position. For example,
                // if the id sits at index 2, element 2 is swapped for the server's copy. When the
                // id is absent (indexOfFirst gives -1) or the cache is null, the cache is left
                // unchanged.
                Cache.digitalCards?.indexOfFirst { it.id == id }
                    ?.takeIf { it > -1 }
                    ?.let { Cache.digitalCards?.set(it, card) }
                card
            } else null
        } else null
        // Returns the status with the updated card, or null when the request failed or returned no
        // card.
        response.status to result
    }
}
