package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import com.dorderio.app.model.Company
import com.dorderio.app.model.UserSubscription
import com.dorderio.core.base.prefs
import java.util.Locale

/*
 * Who is signed in and which workspace they work in. The sign-in itself (user id, token, email,
 * password hash) is kept in the default preferences, the account's plan and workspace in the
 * account preferences (see userPreferences). Plan checks build on AccessChecks and company checks
 * on CompanyAccess, so an account with nothing stored is a signed-out, free, personal account.
 */

// Sign-in ----------------------------------------------------------------------------------------

val isUserSignedIn: Boolean get() = loggedInUserId.isNotEmpty()

/**
 * Signed in to the app (not to Facebook, see the Facebook helper isLoggedIn()).
 */
val isLoggedIn: Boolean get() = isUserSignedIn

fun isSignedOut(): Boolean = !isUserSignedIn

/**
 * Browsing without an account.
 */
@get:JvmName("getIsGuest")
val isGuest: Boolean get() = !isUserSignedIn

fun isGuest(): Boolean = isGuest

fun isGuestAccount(): Boolean = !isUserSignedIn

fun isGuestMode(): Boolean = !isUserSignedIn && offlineMode()

fun isGuestUser(): Boolean = isGuest

@get:JvmName("getIsGuestUser")
val isGuestUser: Boolean get() = isGuest

/**
 * A sign-in has a token but the user's details are not stored yet.
 */
fun isSigningIn(): Boolean = !isUserSignedIn && !prefs().getString(AppConfig.USER_TOKEN, null).isNullOrEmpty()

/**
 * The app was first used without an account, before signing up.
 */
val startedAsGuest: Boolean get() = userPreferences().getBoolean("prefsKeyShowedUpgradeToGuest", false)

/**
 * The account was created on this device and has not finished its setup.
 */
fun isNewUser(): Boolean = isUserSignedIn && userPreferences().getBoolean("prefsKeyNew", false)

val isEmailVerified: Boolean get() = isUserSignedIn && prefs().getBoolean("validated", false)

fun sessionToken(): String = prefs().getString(AppConfig.USER_TOKEN, null).orEmpty()

fun storedPassword(): String = hashedPassword

/**
 * The user's first name, or the start of their email address when no name is stored.
 */
fun userName(): String =
    prefs().getString(AppConfig.FIRST_NAME, null)?.takeIf { it.isNotBlank() }
        ?: prefs().getString(AppConfig.USER_EMAIL, null)?.substringBefore('@').orEmpty()

// Setup ------------------------------------------------------------------------------------------

/**
 * Onboarding pages the user has seen, as the server lists them.
 */
val seenPageNames: Set<String> get() = prefs().getStringSet(AppConfig.SEEN_PAGES, null) ?: emptySet()

fun saveSeenPages(pages: List<String>) {
    prefs().edit().putStringSet(AppConfig.SEEN_PAGES, pages.toSet()).apply()
}

/**
 * One-time offers the user has used up (such as "sign_up_unlock"); they are kept with the seen
 * pages, which the unlock checks read.
 */
fun usageFlags(): Set<String> = seenPageNames

/** Records or clears [flag]; with [commit] it is written at once instead of in the background. */
fun setUsageFlag(flag: String, set: Boolean, commit: Boolean) {
    val flags = if (set) seenPageNames + flag else seenPageNames - flag
    val editor = prefs().edit().putStringSet(AppConfig.SEEN_PAGES, flags)
    if (commit) editor.commit() else editor.apply()
}

fun resetUsageFlag(flag: String) = setUsageFlag(flag, false, false)

fun isSetupComplete(): Boolean = isUserSignedIn && !userPreferences().getBoolean("prefsKeyNew", false)

fun isSetupDone(): Boolean = isSetupComplete()

val isOnboardingComplete: Boolean get() = isSetupComplete()

/**
 * The business onboarding was started but its pages were not all seen.
 */
val isOnboardingPending: Boolean get() = isUserSignedIn && hasRequiredRole() && "business_onboarding" !in seenPageNames

fun isOnboarding(): Boolean = isUserSignedIn && !isSetupComplete()

fun needsSetup(): Boolean = isUserSignedIn && !isSetupComplete() && !prefs().getBoolean("prefsKeySkipSetup", false)

fun shouldSetup(): Boolean = needsSetup()

val shouldSkipWelcome: Boolean get() = !isNewUser()

// Region and language ----------------------------------------------------------------------------

/**
 * The country the user chose, or null when none is stored.
 */
fun userCountryCode(): String? =
    userPreferences().getString(AppConfig.PREFS_KEY_PENDING_COUNTRY_CODE, null)?.takeIf { it.isNotEmpty() }
        ?: prefs().getString(AppConfig.COUNTRY_ID, null)?.takeIf { it.isNotEmpty() }

fun userCountry(): String? = userCountryCode()

/**
 * The language the user picked, in their country when known; the device's otherwise.
 */
fun userLocale(): Locale {
    val language = userPreferences().getString(AppConfig.PREFS_KEY_PENDING_LANGUAGE_CODE, null)?.takeIf { it.isNotEmpty() }
        ?: prefs().getString(AppConfig.LANGUAGE_CODE, null)?.takeIf { it.isNotEmpty() }
        ?: return Locale.getDefault()
    return Locale(language, userCountryCode()?.take(2) ?: "")
}

// Plans ------------------------------------------------------------------------------------------

private fun ordersOnHold(): Boolean =
    userPreferences().getStringSet(AppConfig.PREFS_KEY_ACCOUNT_HOLD_ORDER_IDS, null)?.isNotEmpty() == true

private fun subscriptionExpiry(): Long = userPreferences().getLong(AppConfig.PREFS_KEY_SUBSCRIPTION_EXPIRATION, 0L)

private fun accountRoles(): Set<String> = userPreferences().getStringSet(AppConfig.PREFS_KEY_ROLES, null) ?: emptySet()

fun isProUser(): Boolean = hasProAccess()

@get:JvmName("getIsProUser")
val isProUser: Boolean get() = hasProAccess()

fun isPro(): Boolean = hasProAccess()

@get:JvmName("getIsPro")
val isPro: Boolean get() = hasProAccess()

fun isUserPro(): Boolean = hasProAccess()

val isProPlanUser: Boolean get() = hasProPlan

/**
 * The top plan, Pro+, paid up.
 */
fun isProPlusUser(): Boolean = isProPlus() && !ordersOnHold()

@get:JvmName("getIsProPlusUser")
val isProPlusUser: Boolean get() = isProPlusUser()

fun isSubscribed(): Boolean = hasSubscription()

@get:JvmName("getIsSubscribed")
val isSubscribed: Boolean get() = hasSubscription()

/**
 * A paid plan of any kind: Pro, Pro+ or a business role.
 */
fun isPremiumAccount(): Boolean = hasProPlan || hasRequiredRole()

val isPremiumMember: Boolean get() = isPremiumAccount()

val isPayingUser: Boolean get() = isPremiumAccount()

val isPaidPlan: Boolean get() = isPremiumAccount()

fun isPaidTier(): Boolean = isPremiumAccount()

fun isFreeUser(): Boolean = !hasProAccess() && !hasActiveCompany() && !hasRequiredRole()

fun isFreeTier(): Boolean = isFreeUser()

fun isTrialUser(): Boolean = prefs().getBoolean(AppConfig.IS_ON_TRIAL, false)

fun isTrialMode(): Boolean = isTrialUser()

/**
 * The trial is over and no plan followed it.
 */
val isTrialExhausted: Boolean get() = isTrialUser() && isPlanExpired()

/**
 * Only the trial gives the account its access.
 */
val isTrialOnly: Boolean get() = isTrialUser() && !hasProPlan

/**
 * A subscription was stored and its end has passed.
 */
fun isPlanExpired(): Boolean = subscriptionExpiry().let { it > 0L && it <= System.currentTimeMillis() }

fun isSubscriptionExpired(): Boolean = isPlanExpired()

/**
 * The subscription ends within the next three days.
 */
fun isNearLimit(): Boolean = subscriptionExpiry().let { it > System.currentTimeMillis() && it - System.currentTimeMillis() < 3 * 24 * 3600_000L }

fun isUnlimited(): Boolean = accountRoles().contains(AppConfig.ROLE_ULTIMATE) || hasUnlimitedCredits

val isUnlimitedAccess: Boolean get() = isUnlimited()

val isUnlimitedPlan: Boolean get() = isUnlimited()

/**
 * Pro features are unlocked, by a plan or a purchase.
 */
fun isUnlocked(): Boolean = hasProAccess()

fun isFeatureUnlocked(): Boolean = hasProAccess()

@get:JvmName("getIsFeatureUnlocked")
val isFeatureUnlocked: Boolean get() = hasProAccess()

/**
 * A subscription is stored that runs out before the next renewal, e.g. a cancelled one.
 */
fun isSubscriptionLimited(): Boolean = hasSubscription() && prefs().getBoolean(AppConfig.PREFS_KEY_CANCELLED_IN_APP, false)

fun userSubscriptions(): List<UserSubscription>? = detachedSubscriptions

/**
 * Order ids of the account's Google Play subscriptions that are not cancelled.
 */
fun subscriptions(): Set<String> =
    androidOrderIds() - (userPreferences().getStringSet(AppConfig.PREFS_KEY_CANCELLED_ORDER_IDS, null) ?: emptySet())

/**
 * Product ids the account bought on Google Play.
 */
fun subscriptionSkus(): Set<String> = prefs().getStringSet(AppConfig.PREFS_KEY_PURCHASED_PRODUCTS, null) ?: emptySet()

fun userCredits(): Int = creditBalance

// Business ---------------------------------------------------------------------------------------

fun isBusinessUser(): Boolean = hasRequiredRole() || hasActiveCompany()

@get:JvmName("getIsBusinessUser")
val isBusinessUser: Boolean get() = isBusinessUser()

fun isBusinessAccount(): Boolean = isBusinessUser()

@get:JvmName("getIsBusinessAccount")
val isBusinessAccount: Boolean get() = isBusinessUser()

val isBusinessSubscriber: Boolean get() = hasRequiredRole()

fun isEnterprise(): Boolean = accountRoles().any { it == AppConfig.ROLE_ENTERPRISE || it == AppConfig.ROLE_ULTIMATE }

fun isEnterpriseUser(): Boolean = isEnterprise()

// Workspaces -------------------------------------------------------------------------------------

/**
 * Working in a company workspace rather than the personal one.
 */
fun isTeamMember(): Boolean = hasActiveCompany()

@get:JvmName("getIsTeamMember")
val isTeamMember: Boolean get() = hasActiveCompany()

fun isCompanyUser(): Boolean = hasActiveCompany()

@get:JvmName("getIsCompanyUser")
val isCompanyUser: Boolean get() = hasActiveCompany()

fun isCompanyMember(): Boolean = hasActiveCompany()

fun isWorkspaceMember(): Boolean = hasActiveCompany()

fun isWorkspaceUser(): Boolean = hasActiveCompany()

fun isInCompany(): Boolean = hasActiveCompany()

fun isInWorkspace(): Boolean = hasActiveCompany()

fun isTeamAccount(): Boolean = hasActiveCompany()

val isCompanyMode: Boolean get() = hasActiveCompany()

fun isBusinessMode(): Boolean = hasActiveCompany()

/**
 * The workspace belongs to a parent company.
 */
fun isSubCompanyUser(): Boolean = currentCompany()?.parentCompanies?.isNotEmpty() == true

/**
 * Members the company gave no right to change its designs.
 */
fun isViewOnlyUser(): Boolean = hasActiveCompany() && !hasPermission("projects_manage")

fun isReadOnlyUser(): Boolean = isViewOnlyUser()

val isReadOnly: Boolean get() = isViewOnlyUser()

/**
 * Members who may only fill in their company's templates.
 */
fun isRestrictedUser(): Boolean = hasActiveCompany() && !hasPermission("formats_view")

@get:JvmName("getIsRestrictedUser")
val isRestrictedUser: Boolean get() = isRestrictedUser()

fun isRestrictedAccount(): Boolean = isRestrictedUser()

fun isLimitedUser(): Boolean = isRestrictedUser() || isViewOnlyUser()

@get:JvmName("getIsLimitedUser")
val isLimitedUser: Boolean get() = isLimitedUser()

fun isAccessRestricted(): Boolean = isRestrictedUser()

/**
 * The company's account is suspended, e.g. for an unpaid bill.
 */
val isSuspended: Boolean get() = currentCompany()?.metadata?.optBoolean("suspended") == true

fun isBrandKitLocked(): Boolean = hasBrandRestrictions()

/**
 * The default company holds the templates everyone sees; its key is its name.
 */
fun isDefaultCompany(companyId: String?): Boolean =
    companyId == null || companyId == defaultCompanyKey || companyId == getDefaultCompanyId().toString()

fun isDefaultCompany(companyId: Long?): Boolean = companyId == null || companyId == getDefaultCompanyId()

/**
 * Templates of this source come from the active company rather than the default one.
 */
fun isCompanySource(sourceId: String?): Boolean = sourceId != null && !isDefaultCompany(sourceId)

fun isCompanySource(sourceId: Long?): Boolean = sourceId != null && !isDefaultCompany(sourceId)

/**
 * The id template and format lists are requested for: the active company's, else the default one.
 */
@get:JvmName("getUserCompanyIdKey")
val userCompanyId: String get() = currentCompanyIdString()

fun userCompanyId(): String = currentCompanyIdString()

fun userCompanyIdValue(): Long = companyId()

fun primaryCompanyId(): Long = companyId()

@get:JvmName("getPrimaryCompanyIdValue")
val primaryCompanyId: Long get() = companyId()

/**
 * Requests about the user's membership go to the company they work in.
 */
fun useSecondaryCompany(): Boolean = hasActiveCompany()

fun secondaryCompanyId(): Long = currentCompanyId()

val usageCompanyId: Long get() = companyId()

fun usageCompany(): Company? = currentCompany()

val templatesCompanyId: Long get() = companyId()

fun workspaceId(): String = currentCompanyIdString()

fun workspaceCompany(): Company = activeCompany()

fun teamCompany(): Company = activeCompany()

fun userCompany(): Company = activeCompany()

/**
 * The personal workspace is the default company.
 */
fun personalCompany(): Company = getDefaultCompany()

fun ownCompany(): Company = personalCompany()

/** The user's personal workspace shares the user's id. */
val personalCompanyId: Long get() = personalUserId()

fun personalCompanyId(): Long = personalCompanyId

val myCompanyId: Long get() = getDefaultCompanyId()

/**
 * Roles that come with the personal plan give access to role-based content there as well.
 */
val personalPlanActive: Boolean get() = hasProPlan

// Further account checks -------------------------------------------------------------------------

/**
 * The account converts and imports without spending credits.
 */
val isInApp: Boolean get() = hasProAccess() || hasActiveCompany()

/**
 * Designs are served from the app's own site rather than a company's domain.
 */
val isFirstPartyDomain: Boolean get() = !hasActiveCompany()

fun isPartnerAccount(): Boolean = currentCompany()?.metadata?.optBoolean("partner") == true

/**
 * The build or the company shows its own brand instead of the app's.
 */
fun isCustomBrand(): Boolean = isBrandedBuild || currentCompany()?.metadata?.optBoolean("white_label") == true

@get:JvmName("getIsWhiteLabel")
val isWhiteLabel: Boolean get() = isCustomBrand()

fun isWhiteLabel(): Boolean = isWhiteLabel

fun isFinishLoggingIn(): Boolean = isSigningIn()

/**
 * The account bought something on Google Play or has a running subscription.
 */
@Suppress("UNUSED_PARAMETER")
fun isPurchased(context: android.content.Context?): Boolean = androidOrderIds().isNotEmpty() || hasSubscription()

/**
 * Free conversions are used up and no plan covers more.
 */
fun isUsageExceeded(): Boolean = !hasProAccess() && !hasFreeUnlocks()

/**
 * A password sign-in hands out a token to sign in with directly.
 */
fun isUsageEnabled(): Boolean = usesTokenSignIn()

@get:JvmName("getIsUsageEnabled")
val isUsageEnabled: Boolean get() = usesTokenSignIn()

fun isBlocked(): Boolean = isSuspended

/**
 * The company sets its members' country.
 */
/**
 * The workspace's plan is no longer paid, so the company is locked for its members.
 */
fun isCompanyLocked(): Boolean = currentCompany()?.paymentExpired == true

/**
 * The user works in a company but holds no business seat (no business role) in it.
 */
fun isSeatLocked(): Boolean = isCompanyMember() && !hasRequiredRole()

fun isCountryLocked(): Boolean = hasActiveCompany() && currentCompany()?.metadata?.has("country") == true

/**
 * The user explores the app without an account ("offline_mode").
 */
fun offlineMode(): Boolean = prefs().getBoolean("offline_mode", false)

val offersBusinessUpgrade: Boolean get() = canUpgrade() && !hasRequiredRole()

/**
 * The preferences that hold the account's paper measure unit.
 */
val paperUnitSettings: android.content.SharedPreferences get() = userPreferences()

val limitedMode: Boolean get() = isLimitedUser()

/**
 * The user's language and country in lower case, e.g. "en_us".
 */
val localeCode: String get() = userLocale().toString().lowercase(Locale.ROOT)

fun languageTag(): String = userLocale().toLanguageTag()

fun String.lc(): String = lowercase(userLocale())

// Account kinds ----------------------------------------------------------------------------------

/** The signed-in user's own numeric id; 0 when none is stored. */
fun personalUserId(): Long = loggedInUserId.toLongOrNull() ?: 0L

/** Signed in with a session, not a guest or a half-finished sign-in. */
fun isFullAccount(): Boolean = isUserSignedIn &&
    (!jwtToken.isNullOrEmpty() || sessionToken().isNotEmpty() || !userPreferences().getString(AppConfig.USER_TOKEN, null).isNullOrEmpty())

/** A personal account, without a business role. */
fun isIndividualUser(): Boolean = !hasRequiredRole()

/** Working in a company's workspace rather than a personal team. */
fun isBusinessWorkspace(): Boolean = hasActiveCompany()

/** A business trial is offered to personal accounts that belong to no company. */
fun canTryBusiness(): Boolean = !hasRequiredRole() && !hasCompanyMembership() && canUseBilling()

@get:JvmName("getIsEnterpriseMode")
val isEnterpriseMode: Boolean get() = isEnterprise()

/** The active company fixes its members' paper measure unit. */
val isImperialLocked: Boolean get() = hasActiveCompany() && currentCompany()?.metadata?.has("paper_measure_unit") == true

fun isConfigLoaded(): Boolean = com.dorderio.app.Dorderio.pushData != null

/** The brand kit is switched on and open to the account. */
fun hasBrandKit(): Boolean = brandKitEnabled() && hasBrandKitAccess()

// Teams ------------------------------------------------------------------------------------------

@get:JvmName("getIsInTeam")
val isInTeam: Boolean get() = hasActiveCompany()

/** Staff accounts. */
@get:JvmName("getIsSuperUser")
val isSuperUser: Boolean get() = isInternalUser()

/** The "is_admin" flag of the membership. */
@get:JvmName("getIsTeamAdmin")
val isTeamAdmin: Boolean get() = isAdmin()

fun isWorkspaceAdmin(): Boolean = hasActiveCompany() && isCompanyAdmin()

@get:JvmName("getIsWorkspaceAdmin")
val isWorkspaceAdmin: Boolean get() = isWorkspaceAdmin()

val currentWorkspaceId: Long get() = currentCompanyId()

/** The permissions the active company grants the member; none in the personal workspace. */
fun userPermissions(): Set<String> {
    if (!hasActiveCompany()) return emptySet()
    val permissions = com.dorderio.app.model.Cache.memberPermissions ?: return emptySet()
    return permissions.keys().asSequence().filter { isCompanyAdmin() || permissions.optBoolean(it, false) }.toSet()
}

/** The id of the personal team the user shares a subscription with, "0" for none, null until it is fetched. */
fun teamId(): String? = userPreferences().getString("prefsKeyTeamId", null)

// Plan keys of plans_expiration ------------------------------------------------------------------

/** Single-feature apps are sold with the shared premium plan. */
fun usesPremiumPlans(): Boolean = isMicroApp()

/** Branded builds carry their own plan. */
fun usesCustomPlans(): Boolean = isBrandedBuild

fun customPlanKey(): String = cookieAppName

fun defaultPlanKey(): String = getAppName()

// Locale from the user's details -----------------------------------------------------------------

/** Stores the language and country the account's details name. */
fun setAppLocale(languageCode: String?, countryCode: String?) {
    val editor = prefs().edit()
    if (!languageCode.isNullOrEmpty()) editor.putString(AppConfig.LANGUAGE_CODE, languageCode)
    if (!countryCode.isNullOrEmpty()) editor.putString(AppConfig.COUNTRY_ID, countryCode)
    editor.apply()
}

/** Like [setAppLocale], but keeps a language or country already stored. */
fun updateAppLocale(languageCode: String?, countryCode: String?) {
    val stored = prefs()
    setAppLocale(
        languageCode.takeIf { stored.getString(AppConfig.LANGUAGE_CODE, null).isNullOrEmpty() },
        countryCode.takeIf { stored.getString(AppConfig.COUNTRY_ID, null).isNullOrEmpty() }
    )
}
