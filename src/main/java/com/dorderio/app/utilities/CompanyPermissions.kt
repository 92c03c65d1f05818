package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.network.categoriesFor
import com.dorderio.core.base.prefs
import org.json.JSONObject

/**
 * What the user may do in the active company. Company members get the permissions their company
 * granted them (Cache.memberPermissions, e.g. "assets_manage": true); company admins and users in
 * their personal workspace may do everything. Project restrictions are JSON objects mapping a
 * function such as "function_share_file" to whether it is allowed, at the top level or under
 * "basic"; a function that is not listed is allowed.
 */

/** The account administers its company (the "is_admin" flag the sign-in stores). */
fun isCompanyAdmin(): Boolean = isAdmin()

private val roles: Set<String>
    get() = prefs().getStringSet(AppConfig.PREFS_KEY_ROLES, null) ?: emptySet()

fun hasPermission(permission: String): Boolean =
    !hasActiveCompany() || isCompanyAdmin() || Cache.memberPermissions?.optBoolean(permission, false) == true

/** A permission granted by the active company; false in the personal workspace. */
fun hasCompanyPermission(permission: String): Boolean = hasActiveCompany() && hasPermission(permission)

/** Licensing assets for a company needs a business role. */
fun hasRequiredRole(): Boolean = roles.any { it == "ROLE_BUSINESS" || it == "ROLE_ENTERPRISE" || it == "ROLE_ULTIMATE" }

/** The user belongs to at least one company besides the personal workspace, which the user's companies list too. */
fun hasCompanyMembership(): Boolean = Cache.companies.orEmpty().any { it.id != personalCompanyId }

val businessWorkspacesActive: Boolean get() = hasCompanyMembership()

fun hasWorkspace(): Boolean = hasActiveCompany()

val hasWorkspace: Boolean get() = hasWorkspace()

/** The active company has brand assets the user may see. */
fun hasWorkspaceAssets(): Boolean = hasActiveCompany() && hasPermission("assets_view")

fun hasCompanyAssets(): Boolean = hasWorkspaceAssets()

/** Outside a company all templates are shown; in one, only where the company shares its parent's. */
val browsesAllCompanies: Boolean
    get() = currentCompany()?.let { it.hasPublicParent() } ?: true

val canConsumeCompanyCampaigns: Boolean get() = !hasActiveCompany() || hasPermission("campaigns_view")

fun canSeeAllTemplates(): Boolean = browsesAllCompanies

/** Company admins are not held to the company's domain restrictions. */
val bypassesDomainRestrictions: Boolean get() = hasActiveCompany() && isCompanyAdmin()

val canSeeActions: Boolean get() = hasActiveCompany() && (isCompanyAdmin() || hasPermission("campaigns_manage"))

/** A company may lock its brand: its members then use the brand kit only. */
fun hasBrandRestrictions(): Boolean = hasActiveCompany() && currentCompany()?.metadata?.optBoolean("brand_restricted") == true

val downloadsRestrictedByCompany: Boolean get() = hasActiveCompany() && !hasPermission("function_download_file")

/** The company runs its own API, which handles account deactivation for its members. */
fun hasExternalApi(): Boolean = currentCompany()?.metadata?.optBoolean("external_api") == true

fun canCustomizeFormats(): Boolean = currentCompany()?.allowsCustomFormats != false && hasPermission("formats_manage")

fun canAccessFormats(): Boolean = !hasActiveCompany() || hasPermission("formats_view")

fun canAccessRestrictedFormats(): Boolean = hasActiveCompany() && hasPermission("formats_manage")

fun canShowPreviewCollections(): Boolean = currentCompany()?.previewCollections?.isNotEmpty() == true

val canFetchAllFolders: Boolean get() = hasPermission("assets_view")

val canCreateFolders: Boolean get() = hasPermission("projects_manage")

/** Users without a company may create one; members of one need permission to create more. */
fun canCreateWorkspace(): Boolean = !hasCompanyMembership() || isCompanyAdmin()

/** The team setup of onboarding may be skipped by everyone but company admins setting one up. */
fun canSkipOnboarding(): Boolean = !isCompanyAdmin()

/** Categories of content exist for [key] (a content type such as "logos"). */
fun hasContentCategories(key: String): Boolean = Dorderio.repository.categoriesFor(key).isNotEmpty()

// Project restrictions ---------------------------------------------------------------------------

/** No restrictions: everything allowed. */
fun defaultRestrictions(): JSONObject = JSONObject()

fun JSONObject.allows(function: String): Boolean {
    if (has(function)) return optBoolean(function, true)
    return optJSONObject("basic")?.optBoolean(function, true) ?: true
}

fun JSONObject.hasPermission(function: String): Boolean = allows(function)

fun hasFunction(restrictions: JSONObject?, function: String): Boolean = restrictions?.allows(function) ?: true

/** Whether the restrictions let [function] be used, as the pickers read it (they add a page only for what it allows). */
fun hasRestriction(restrictions: JSONObject?, function: String): Boolean = hasFunction(restrictions, function)

/** Order ids of the Google Play purchases of this account. */
fun androidOrderIds(): Set<String> = userPreferences().getStringSet(AppConfig.PREFS_KEY_ORDER_IDS, null) ?: emptySet()
