package com.dorderio.app.utilities

import com.dorderio.app.model.Cache
import com.dorderio.app.AppConfig
import com.dorderio.app.model.Company
import com.dorderio.core.base.prefs
import com.dorderio.core.util.warn
import org.json.JSONArray
import java.util.concurrent.CancellationException
import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.app.network.MethodType
import com.dorderio.businesscards.R
import com.dorderio.core.util.toast
import org.json.JSONObject

/**
 * The company (workspace) the user works in. Its id is kept under prefsKeyActiveCompany in the
 * account preferences; 0 or no value means the personal workspace. Companies are looked up in
 * [Cache], which loads them from prefsKeyCompaniesJsonString.
 */

/** Id of the default company, whose templates everyone sees; template keys call it "dorderio". */
private const val DEFAULT_COMPANY_ID = 1L

/** Template and format lists of the default company are keyed by this name instead of an id. */
val defaultCompanyKey: String get() = "dorderio"

private fun storedActiveCompanyId(): Long {
    val prefs = userPreferences()

    return try {
        prefs.getLong("prefsKeyActiveCompany", 0L)
    } catch (e: CancellationException) {
        throw e
    } catch (e: ClassCastException) {
        // Older versions stored the id as an int
        warn("prefsKeyActiveCompany is not a long", e)
        prefs.getInt("prefsKeyActiveCompany", 0).toLong()
    }
}

/** Id of the active company; 0 in the personal workspace. */
fun currentCompanyId(): Long = storedActiveCompanyId()

fun getCurrentCompanyId(): Long = currentCompanyId()

fun getActiveCompanyId(): Long = currentCompanyId()

/** The active company's key in template and format lists: its id, or [defaultCompanyKey]. */
fun currentCompanyIdString(): String = currentCompanyId().takeIf { it > 0 }?.toString() ?: defaultCompanyKey

@get:JvmName("currentCompanyIdKey")
val currentCompanyId: String get() = currentCompanyIdString()

fun findCompany(id: Long): Company? =
    Cache.companiesById?.get(id) ?: Cache.companies?.firstOrNull { it.id == id }

/** The active company, the personal workspace too once it is stored as active; null while none is, or before the companies are loaded. */
fun currentCompany(): Company? = currentCompanyId().takeIf { it > 0 }?.let(::findCompany)

@get:JvmName("currentCompanyValue")
val currentCompany: Company? get() = currentCompany()

fun getCurrentCompany(): Company? = currentCompany()

/** Same as [currentCompany]: the company read from the cache. */
val cachedCompany: Company? get() = currentCompany()

fun hasActiveCompany(): Boolean = currentCompany() != null

fun hasCompany(): Boolean = hasActiveCompany()

fun getDefaultCompanyId(): Long = DEFAULT_COMPANY_ID

/** The default company from the cache, or one built from the app's own name. */
fun getDefaultCompany(): Company = findCompany(DEFAULT_COMPANY_ID) ?: Company(DEFAULT_COMPANY_ID, AppInfo.appName, defaultCompanyKey)

/** The company designs are made in: the active one, else the default company. */
fun activeCompany(): Company = currentCompany() ?: getDefaultCompany()

@get:JvmName("activeCompanyValue")
val activeCompany: Company get() = activeCompany()

/** Id used in the brand/companies/{id}/… API paths. */
fun companyId(): Long = currentCompanyId().takeIf { it > 0 } ?: DEFAULT_COMPANY_ID

/** Id the designs and their folders are addressed under, as My projects lists them: [activeCompanyId]. */
@get:JvmName("companyIdValue")
val companyId: Long get() = activeCompanyId

fun getCompanyId(): Long = companyId()

fun businessId(): Long = companyId()

/** Part of cache keys that keeps each company's cached lists apart. */
fun companyCacheKey(): String = companyId().toString()

/** The active company while its customization (branded setup) is still running; 0 otherwise. */
fun customizationCompanyId(): Long = currentCompany()?.takeIf { it.customizationInProgress }?.id ?: 0L

/**
 * The company [id] of the user's companies unless it was deleted; with [clone] a copy, so changes
 * to it stay out of the cached list.
 */
fun usableCompany(id: Long, clone: Boolean): Company? {
    val company = Cache.companies?.firstOrNull { it.companyId == id && !it.deleted } ?: return null
    return if (clone) company.copy() else company
}

/**
 * Stores [companies], the JSON of the user's companies, and drops the cached list, so the next read
 * of [Cache.companies] loads them from it.
 */
fun saveCompanies(companies: JSONArray) {
    // Cleared first: clearing the cache also removes the stored JSON.
    Cache.companies = null
    prefs().edit().putString(AppConfig.PREFS_KEY_COMPANIES_JSON_STRING, companies.toString()).apply()
}

/**
 * Whether a link to a design of an unknown company may ask that company for access: only signed-in
 * users working on their own account, since team members stay in their team.
 */
fun canJoinCompanies(): Boolean = isUserSignedIn && !hasActiveCompany()

/**
 * Asks the company at [companyDomain] to let the user in, on the business API. The user learns
 * whether the request went out; [onDone] runs afterwards either way.
 */
suspend fun Activity.requestCompanyAccess(companyDomain: String, onDone: () -> Unit) {
    val response = Dorderio.repository.sendRequest<JSONObject>(
        endpoint = "brand/companies/access-requests",
        params = jsonParams().put("domain", companyDomain).toRequestBody(),
        env = AppConfig.businessApiUrl,
        method = MethodType.POST
    )
    if (response.result != null) toast(R.string.request_has_been_sent) else showError()
    onDone()
}
