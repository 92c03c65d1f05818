package com.dorderio.app.utilities

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.pdf.PdfHelperHolder
import com.dorderio.app.Dorderio
import com.dorderio.core.base.appContext
import com.dorderio.core.base.prefs
import com.google.android.gms.pay.PayClient
import org.json.JSONObject

/*
 * Which parts of the app are on. Tools and their paid parts follow FeatureFlags and AccessChecks
 * (the remote config and the account's plan); the remaining switches read their own keys of the
 * remote config (Dorderio.pushData), with this app's layout switches in its entry of the "ui"
 * section. Paid parts are never on without the plan that includes them.
 */

private fun remoteSection(name: String): JSONObject? = Dorderio.pushData?.optJSONObject(name)

private fun remoteSwitch(section: String, key: String, default: Boolean): Boolean =
    remoteSection(section)?.optBoolean(key, default) ?: default

private fun layoutSwitch(key: String, default: Boolean): Boolean =
    remoteSection("ui")?.optJSONObject(cookieAppName)?.optBoolean(key, default) ?: default

private fun automationConfig(): JSONObject? = remoteSection("templates")?.optJSONObject("automation")

// Connection -------------------------------------------------------------------------------------

/**
 * No network with internet access is connected.
 */
@JvmName("isOfflineFor")
fun isOffline(context: Context?): Boolean {
    val manager = (context ?: return false).getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return true
    return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

fun Context?.isOffline(): Boolean = isOffline(this)

@get:JvmName("getIsOffline")
val isOffline: Boolean get() = isOffline(appContext)

// AI ---------------------------------------------------------------------------------------------

val isAiEnabled: Boolean get() = aiToolsEnabled()

fun isAiAvailable(): Boolean = canUseAi()

fun isAiWriteEnabled(): Boolean = hasAiText()

val isAiHeaderEnabled: Boolean get() = hasAiText()

val isAiLogoEnabled: Boolean get() = aiLogoEnabled()

val isAiLogoAllowed: Boolean get() = canGenerateLogoWithAi()

val isAiCreditsEnabled: Boolean get() = aiCreditsEnabled

/**
 * AI use costs credits: the plan does not include it.
 */
fun isAiPaid(): Boolean = aiToolsEnabled() && !hasAiAccess()

/**
 * The plan includes the AI tools.
 */
val isPlanIncluded: Boolean get() = hasAiAccess()

fun isAiButtonRestyled(): Boolean = layoutSwitch("ai_button_restyled", false)

// Tools ------------------------------------------------------------------------------------------

fun isPdfEnabled(): Boolean = hasPdfTools()

@get:JvmName("getIsPdfEnabled")
val isPdfEnabled: Boolean get() = hasPdfTools()

fun isPdfEditorEnabled(): Boolean = hasPdfEditorTool()

val isEditorAvailable: Boolean get() = hasPdfEditorTool()

val isPdfAllowed: Boolean get() = hasPdfImport()

fun isPdfImportEnabled(): Boolean = hasPdfImport()

fun isPdfImportAllowed(): Boolean = hasPdfImport()

/**
 * Importing PDFs for editing: free imports left or a plan that includes it.
 */
fun isPdfImportUnlocked(): Boolean = hasPdfImport() && (hasProAccess() || hasFreeUnlocks())

val isPdfFeatureUnlocked: Boolean get() = hasProAccess()

/**
 * The app offers to edit or just view a PDF it opens.
 */
val isPdfOptionsEnabled: Boolean get() = hasPdfEditorTool()

fun isPdfSupported(): Boolean = hasPdfEditorTool() && PdfHelperHolder.tool.isPdfAvailable

val isConvertEnabled: Boolean get() = hasConvertTool()

fun isConvertToolsEnabled(): Boolean = hasConvertTool()

fun isVideoEditorEnabled(): Boolean = hasVideoEditorTool()

val isVideoEnabled: Boolean get() = hasVideoEditorTool()

val isVideoPartOptionsEnabled: Boolean get() = hasVideoEditorTool()

fun isBackgroundRemovalEnabled(): Boolean = hasBackgroundRemovalTool()

fun isRemoveBackgroundEnabled(): Boolean = hasBackgroundRemovalTool()

fun isBackgroundRemoverHidden(): Boolean = !hasBackgroundRemovalTool()

/**
 * Removing backgrounds is included in the plan or the workspace.
 */
val isBackgroundRemovalUnlocked: Boolean get() = hasBackgroundRemovalTool() && (hasProAccess() || hasActiveCompany())

fun isDigitalCardFlowEnabled(): Boolean = hasDigitalCardTool()

fun isGoogleWalletEnabled(): Boolean = hasDigitalCardTool() && remoteSwitch("digital_card", "wallet_android", true)

/**
 * Wallet passes are available on this device, as last found out.
 */
fun isWalletAvailable(): Boolean = isGoogleWalletEnabled() && prefs().getBoolean("prefsKeyWalletAvailable", false)

@get:JvmName("getIsWalletAvailable")
val isWalletAvailable: Boolean get() = isWalletAvailable()

/**
 * Asks Google Pay whether wallet passes can be saved; null while that is undecided.
 */
suspend fun isWalletAvailable(context: Context, payClient: PayClient?): Boolean? = context.checkIsWalletAvailable(payClient)

fun isSchedulerAvailable(): Boolean = hasScheduler()

/**
 * Scheduling posts is part of the plan.
 */
fun isSchedulerUnlocked(): Boolean = canSchedule() && (hasProAccess() || hasActiveCompany())

fun isStockEnabled(): Boolean = canBrowseMarketplace()

fun isStockAvailable(): Boolean = canBrowseMarketplace()

val isShutterstockBranded: Boolean get() = remoteSwitch("shutterstock", "branded_android", true)

val isNounProjectUnlocked: Boolean get() = canUseNounProject && hasProAccess()

val isNounProjectRestricted: Boolean get() = hasActiveCompany() && !hasPermission("function_use_web_images")

fun isAnimationAvailable(): Boolean = remoteSwitch("animation", "enabled_android", true)

fun isAnimationFileEnabled(): Boolean = isAnimationAvailable() && remoteSwitch("animation", "file_android", true)

fun isAutoPlayAllowed(): Boolean = autoPlayPreviewsEnabled()

fun isVideoPlaybackSupported(): Boolean = animatedPreviewsSupported()

val isPrintingEnabled: Boolean get() = remoteSwitch("print", "enabled_android", true)

fun isAutoFixDisabled(): Boolean = !remoteSwitch("print", "auto_fix_android", true)

val isTimeGapDisabled: Boolean get() = !remoteSwitch("scheduler", "time_gap_android", true)

// Automation -------------------------------------------------------------------------------------

fun isAutoCreateEnabled(): Boolean = autoCreateEnabled()

/**
 * Auto-create is on and the plan or workspace allows it.
 */
val isAutoCreateAvailable: Boolean get() = autoCreateEnabled() && canAutoCreate()

fun isAutomationAvailable(): Boolean = autoCreateEnabled()

fun isAutomationDisabled(): Boolean = !autoCreateEnabled()

fun isAutomationNew(): Boolean = automationConfig()?.optBoolean("new_android", false) == true

fun isTemplateAutomationAvailable(): Boolean = isAutoCreateAvailable

fun isTemplateManagementAvailable(): Boolean = hasActiveCompany() && hasPermission("campaigns_manage")

fun isCampaignMode(): Boolean = hasActiveCompany() && canConsumeCompanyCampaigns

// Brand kit --------------------------------------------------------------------------------------

fun isBrandKitEnabled(): Boolean = brandKitEnabled()

@get:JvmName("getIsBrandKitEnabled")
val isBrandKitEnabled: Boolean get() = brandKitEnabled()

val isPlaceholderEnabled: Boolean get() = brandKitEnabled() && hasBrandKitAccess()

fun isLogoAllowed(): Boolean = hasBrandKitAccess()

fun isLogoUploadAllowed(): Boolean = hasActiveCompany() && hasPermission("assets_manage")

fun isLogoMakerMode(): Boolean = isLogoApp()

/**
 * Company licenses that allow editing the prints' logos.
 */
val isCustomPrintsLicense: Boolean get() = hasCompanyPermission("assets_manage")

val isSmartTextAndBrandKitLimitsLicense: Boolean get() = hasActiveCompany() && !hasPermission("assets_manage")

// Formats ----------------------------------------------------------------------------------------

val isCustomFormatEnabled: Boolean get() = canCustomizeFormats()

val isCustomFormatsHidden: Boolean get() = !canCustomizeFormats()

/**
 * The formats of the company were fetched.
 */
fun isFormatsLoaded(companyId: String): Boolean = Dorderio.formatsRepository.hasFormats(companyId)

/**
 * Free accounts choose a limited number of formats.
 */
fun isFormatLimitReached(): Boolean = isFreeUser()

// Offers and upgrades ----------------------------------------------------------------------------

val isOffersEnabled: Boolean get() = remoteSwitch("pricing", "limited_offers_android", true) && canUpgrade()

fun isOfferVisible(): Boolean = isOffersEnabled && userPreferences().getBoolean("prefsKeyOfferingDiscount", false)

fun isOfferMode(): Boolean = isOfferVisible()

val isCreditsOfferAllowed: Boolean get() = canBuyCredits

fun isCreditPackPreselectionEnabled(): Boolean = remoteSwitch("pricing", "preselect_credit_pack_android", false)

val isBusinessUpsellEnabled: Boolean get() = remoteSwitch("pricing", "business_upsell_android", false) && canUpgrade()

fun isTrialPromptEnabled(): Boolean = canTryProPlus()

fun isReferralUnlockEnabled(): Boolean = remoteSwitch("pricing", "referral_unlock_android", false)

fun isUnlockFlowEnabled(): Boolean = isReferralUnlockEnabled()

/**
 * Cards are paid for on the web (Stripe) where the pricing config allows it.
 */
fun isCardPaymentAllowed(): Boolean = allowsProBilling() && remoteSwitch("pricing", "card_payment_android", true)

fun isCardPaymentUser(): Boolean = isCardPaymentAllowed() && !canUseBilling()

/**
 * The upgrade screen's warning about an expiring plan is due.
 */
val isWarningShown: Boolean get() = isNearLimit()

/**
 * Free accounts may not upgrade from this download when the company pays for the workspace.
 */
val isUpgradeRestricted: Boolean get() = hasActiveCompany() && !canUpgrade()

val isFreeFeatureOn: Boolean get() = remoteSwitch("export", "free_feature_android", false)

val isFlatUpgradeStyle: Boolean get() = layoutSwitch("flat_upgrade", false)

val isCompactLayout: Boolean get() = layoutSwitch("compact_upgrade", false)

val isScrollableUpgradeEnabled: Boolean get() = layoutSwitch("scrollable_upgrade", false)

fun isPromptLayoutForced(): Boolean = layoutSwitch("prompt_upgrade_layout", false)

fun isFooterHidden(): Boolean = !layoutSwitch("upgrade_footer", true)

// Layout -----------------------------------------------------------------------------------------

fun isCompactHome(): Boolean = layoutSwitch("compact_home", false)

fun isCreateFirstLanding(): Boolean = layoutSwitch("create_first", false)

fun isSecondTabUnlocked(): Boolean = hasProAccess() || hasActiveCompany()

fun isImagesFirst(): Boolean = isImageApp || layoutSwitch("images_first", false)

val isAllImagesEnabled: Boolean get() = layoutSwitch("all_images", true)

val isAllToolsHidden: Boolean get() = !layoutSwitch("tools", true)

val isAppsHidden: Boolean get() = !appsEnabled

val isSimplifiedUi: Boolean get() = layoutSwitch("simplified", false)

val isNamedTemplatesFlavor: Boolean get() = layoutSwitch("template_names", false)

val isTemplatesOnly: Boolean get() = layoutSwitch("templates_only", false)

fun isFullBleedTour(): Boolean = layoutSwitch("full_bleed_tour", false)

fun isSocialMediaFocused(): Boolean = currentMicroApp() == MicroApp.SOMP || layoutSwitch("social_media", false)

fun isDynamicSetup(): Boolean = layoutSwitch("dynamic_setup", false)

/**
 * Screens are shown inside another app's flow.
 */
val isEmbedded: Boolean get() = isMicroApp()

val isKioskMode: Boolean get() = layoutSwitch("kiosk", false)

fun isMigrationMode(): Boolean = remoteSwitch("migration", "enabled_android", false)

// Intro tour -------------------------------------------------------------------------------------

/** A migration build only shows the intro, which points the user at the other app. */
val isIntroOnly: Boolean get() = isMigrationMode()

/** The six-page intro. */
val hasExtendedIntro: Boolean get() = layoutSwitch("extended_intro", false)

/** The five-page alternate intro. */
fun usesAlternateIntro(): Boolean = layoutSwitch("alternate_intro", false)

/** The intro's next button spans the navigation bar. */
val supportsWideNavBar: Boolean get() = layoutSwitch("wide_tour_nav_bar", false)

/** The intro ends in account setup, except in the business cards app, which onboards through its card flow. */
fun showsAccountSetup(): Boolean = !isBusinessCardsApp

/** Going on from the intro needs an account unless the auth config offers guest mode. */
fun requiresSignIn(): Boolean = !guestModeAvailable

fun isLandingSupportSuppressed(): Boolean = !layoutSwitch("landing_support", true)

/**
 * Member setup screens may be skipped.
 */
fun isTeamSetupOptional(): Boolean = !hasActiveCompany() || canSkipOnboarding()

fun isAccountFlowAllowed(): Boolean = isUserSignedIn

// Screenshots ------------------------------------------------------------------------------------

/**
 * The company does not allow screenshots of its designs.
 */
fun isScreenCaptureRestricted(): Boolean = hasActiveCompany() && currentCompany()?.metadata?.optBoolean("prevent_screenshots") == true

fun isScreenCaptureExempt(): Boolean = isInternalUser()

// Project restrictions ---------------------------------------------------------------------------

fun isAllowed(permission: String): Boolean = hasPermission(permission)

/**
 * A function the restrictions do not forbid; no restrictions allow everything.
 */
fun isAllowed(restrictions: JSONObject?, function: String): Boolean = hasFunction(restrictions, function)

fun isPermittedBy(permissions: JSONObject, function: String): Boolean = permissions.allows(function)

// Further switches -------------------------------------------------------------------------------

/**
 * Files shared from the company's own apps are trusted.
 */
fun isReferrerTrusted(referrer: String?): Boolean =
    referrer != null && App.values().any { it.ownApp && it.packageName.isNotEmpty() && referrer.removePrefix("android-app://").substringBefore('/') == it.packageName }

fun isRefreshBlocked(context: Context?): Boolean = isOffline(context)

fun isSetupBlocked(context: Context?): Boolean = isOffline(context)

fun locksSecondTab(): Boolean = layoutSwitch("lock_second_tab", false)

fun logosEnabled(): Boolean = brandKitEnabled()

val minimalBrandKitLoad: Boolean get() = remoteSwitch("brand_kit", "minimal_load_android", false)

fun notificationsAvailable(): Boolean = androidx.core.app.NotificationManagerCompat.from(appContext).areNotificationsEnabled()

val keepZipAfterUnzip: Boolean get() = remoteSwitch("export", "keep_zip_android", false)

fun keepTargetsOnView(): Boolean = layoutSwitch("keep_targets", false)

/**
 * Free accounts get PDFs processed in a limited way.
 */
val limitsPdfProcessing: Boolean get() = !hasProAccess() && remoteSwitch("pdf", "limit_processing_android", true)

val processesPrintPdf: Boolean get() = remoteSwitch("print", "process_pdf_android", false)

/**
 * A help link of the remote config ("links" section), or null when it has none.
 */
fun linkFor(key: String): String? = remoteSection("links")?.optString(key)?.takeIf { it.isNotEmpty() }

// What screens show and promote ------------------------------------------------------------------

fun preventsScreenshots(): Boolean = isScreenCaptureRestricted()

fun prefersAutomation(): Boolean = layoutSwitch("prefers_automation", false)

/** Templates open in the main app (when it is installed) rather than in this one. */
fun prefersDorderioApp(): Boolean = layoutSwitch("prefers_dorderio_app", false)

fun prefersDigitalCards(): Boolean = isBusinessCardsFlavor() || layoutSwitch("prefers_digital_cards", false)

/**
 * PDFs are described as uploaded rather than imported.
 */
val prefersUploadWording: Boolean get() = remoteSwitch("pdf", "upload_wording_android", false)

fun pdfEditingEnabled(): Boolean = hasPdfEditorTool()

fun pdfFlowByDefault(): Boolean = isPdfApp()

val promotesFluer: Boolean get() = remoteSwitch("apps", "promote_fluer_android", false)

fun promotesMediaLibrary(): Boolean = layoutSwitch("media_library", false)

val promotesOtherApps: Boolean get() = appsEnabled

fun promotesScheduling(): Boolean = hasScheduler() && layoutSwitch("promote_scheduling", false)

/**
 * Free accounts are shown what a plan adds to the PDF tools.
 */
fun promotesUnlimitedPdfs(): Boolean = hasPdfTools() && !hasProAccess()

/**
 * Pro access that does not come from a personal plan alone: a workspace or a business role.
 */
fun proAccessNotPersonalOnly(): Boolean = hasActiveCompany() || hasRequiredRole()

val searchDisabled: Boolean get() = layoutSwitch("search_disabled", false)

val sharingRestricted: Boolean get() = hasActiveCompany() && !hasPermission("function_share_file")

val shouldConsumeCampaigns: Boolean get() = canConsumeCompanyCampaigns

fun shouldIgnoreBottomInset(): Boolean = layoutSwitch("ignore_bottom_inset", false)

fun shouldShowTutorials(): Boolean = isNewUser()

fun shouldSkipWhatsNew(): Boolean = isNewUser()

fun shouldSkipPreload(): Boolean = isOffline

fun shouldUseCache(): Boolean = isOffline

/**
 * Ads show for free accounts where the config has them on.
 */
fun showAds(): Boolean = !adsDisabled && remoteSwitch("ads", "enabled_android", true)

val showOriginalIconColors: Boolean get() = layoutSwitch("original_icon_colors", false)

val showsAiWriteButton: Boolean get() = hasAiText()

fun showsAllSizes(): Boolean = layoutSwitch("all_sizes", false)

fun showsAllTourPages(): Boolean = layoutSwitch("all_tour_pages", false)

fun showsFewerTourPages(): Boolean = isMicroApp()

val showsBottomNavigation: Boolean get() = layoutSwitch("bottom_navigation", true)

fun showsDesktopFab(): Boolean = layoutSwitch("desktop_fab", false)

/**
 * The app's own templates are listed besides the company's.
 */
fun showsDorderioTemplates(): Boolean = !hasActiveCompany() || browsesAllCompanies

/**
 * Company members use a template as it is rather than edit it.
 */
val showsUseButton: Boolean get() = hasActiveCompany() && !hasPermission("campaigns_manage")

val shutterstockAvailable: Boolean get() = canBrowseMarketplace()

val ignoresCostFilters: Boolean get() = hasStockAccess()

val skipCompanyCheck: Boolean get() = !hasActiveCompany()

val skipCompanyPrefix: Boolean get() = layoutSwitch("skip_company_prefix", false)

fun skipsCompanyPrefix(): Boolean = skipCompanyPrefix

fun skipValidationIncentive(): Boolean = isEmailVerified

/**
 * New accounts confirm their email with a code before the account is made.
 */
fun requiresValidatedRegistration(): Boolean = layoutSwitch("validated_registration", false)

fun skipsLogoAction(): Boolean = !aiLogoEnabled()

fun sortsSections(): Boolean = layoutSwitch("sort_sections", false)

fun supportsAutocreate(): Boolean = autoCreateEnabled()

fun supportsPrefilledContent(): Boolean = brandKitEnabled() && hasBrandKitAccess()

val supportsGridTemplates: Boolean get() = layoutSwitch("grid_templates", true)

fun supportsPrint(): Boolean = isPrintingEnabled && currentMicroApp()?.hidesPrint() != true

fun supportsScheduling(): Boolean = hasScheduler()

fun supportsTemplateAutomation(): Boolean = autoCreateEnabled()

fun inspirationEnabled(): Boolean = remoteSwitch("templates", "inspiration_android", false)

fun inspirationUnlocked(): Boolean = hasProAccess() || hasActiveCompany()

val restrictsFormats: Boolean get() = isRestrictedUser()

fun useAiGeneratorApi(): Boolean = remoteSwitch("ai", "generator_api_android", false)

fun useAltVideoEmptyState(): Boolean = layoutSwitch("alt_video_empty_state", false)

val useButtonIcons: Boolean get() = layoutSwitch("button_icons", false)

fun useCalmButtonStyle(): Boolean = layoutSwitch("calm_buttons", false)

val useCustomAiButton: Boolean get() = hasCustomAiName()

/** The custom AI button shows the AI icon before its label. */
val showAiIcon: Boolean get() = layoutSwitch("ai_button_icon", false)

fun useIconButtons(): Boolean = layoutSwitch("icon_buttons", false)

fun useLogoColor(): Boolean = layoutSwitch("logo_color_notifications", false)

fun useRenamedSections(): Boolean = layoutSwitch("renamed_sections", false)

fun useSimpleButtons(): Boolean = layoutSwitch("simple_buttons", false)

val useRemoteConfig: Boolean get() = isUserSignedIn

fun usesCampaigns(): Boolean = hasActiveCompany() && canConsumeCompanyCampaigns

fun usesCompanyAssets(): Boolean = hasWorkspaceAssets()

fun usesCompanySections(): Boolean = hasActiveCompany()

/**
 * PDF imports cost credits.
 */
val usesCredits: Boolean get() = aiCreditsEnabled

fun usesCustomRestrictions(): Boolean = hasBrandRestrictions()

fun usesDefaultLibrary(): Boolean = !hasActiveCompany()

fun usesExternalVideoEditor(): Boolean = !hasVideoEditorTool() && isFluerInstalled

fun usesGeneratedTemplates(): Boolean = hasPersonalizedTemplates()

val usesPdfEditor: Boolean get() = hasPdfEditorTool() && PdfHelperHolder.tool.isEnabled

fun usesPixelDefaults(): Boolean = !isPrintingEnabled || currentMicroApp()?.hidesPrint() == true

/** The bottom navigation slides away while the content scrolls (phones always do this). */
fun hidesOnScroll(): Boolean = layoutSwitch("bottom_bar_hides_on_scroll", false)

/** A user without a paid plan sees the paywall when the app is restored after the system ended it. */
fun showsPaywallOnWarmStart(): Boolean = !isPremium() && layoutSwitch("paywall_on_warm_start", false)

/** New digital cards of the business cards app are made in the card onboarding flow. */
fun isCardOnboardingEnabled(): Boolean = layoutSwitch("card_onboarding", true)

/** A design's format is found by its stored format key; off, by its format name. */
fun preferFormatKey(): Boolean = layoutSwitch("format_key_lookup", true)

/** Sizes are only given in pixels here, so there is no paper unit to pick. */
fun isUnitFixed(): Boolean = usesPixelDefaults()

fun usesSubIndustries(): Boolean = remoteSwitch("brand_kit", "sub_industries_android", false)

fun usesTabletLayout(): Boolean = hasWideLayout

val usesWorkspace: Boolean get() = hasActiveCompany()

fun videoEditorEnabled(): Boolean = hasVideoEditorTool()

/**
 * Whether the AI may generate logos (logo fields) or formats (other fields) at the account's
 * usage level.
 */
fun usageLevelAum(): Boolean = canGenerateLogoWithAi()

fun usageLevelFmt(): Boolean = canUseAi()

val removeBackgroundMode: Boolean get() = hasBackgroundRemovalTool() && layoutSwitch("remove_background_mode", false)
