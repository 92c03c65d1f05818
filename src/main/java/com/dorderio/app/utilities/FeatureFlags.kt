package com.dorderio.app.utilities

import com.dorderio.app.AppConfig
import com.dorderio.app.BuildConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import org.json.JSONArray
import org.json.JSONObject

/**
 * Which tools and screens this app offers, from the remote config (Dorderio.pushData). A section
 * is named after the feature ("ai", "pdf", "scheduler", …); a tool is off for this app when the
 * section's "disabled_android_apps" list names this app (see [cookieAppName]), and a section may
 * switch single parts on or off with a boolean. Layout choices of the app's screens sit in the
 * "ui" section, under this app's name. Without a remote config the defaults below apply.
 */

private fun section(name: String): JSONObject? = Dorderio.pushData?.optJSONObject(name)

private fun JSONArray?.namesThisApp(): Boolean =
    this != null && (0 until length()).any { optString(it) == cookieAppName }

/** The section's tool is on unless its "disabled_android_apps" list names this app. */
private fun toolEnabled(name: String): Boolean = section(name)?.optJSONArray("disabled_android_apps").namesThisApp().not()

private fun flag(sectionName: String, key: String, default: Boolean): Boolean = section(sectionName)?.optBoolean(key, default) ?: default

/** This app's layout switches in the "ui" section. */
private fun uiFlag(key: String, default: Boolean): Boolean =
    section("ui")?.optJSONObject(cookieAppName)?.optBoolean(key, default) ?: default

// AI ---------------------------------------------------------------------------------------------

/** The AI tools are on for this app and, in a company workspace, for the company. */
internal fun aiToolsEnabled(): Boolean = toolEnabled("ai") && currentCompany()?.hasAiFeatures != false

fun aiLogoEnabled(): Boolean = aiToolsEnabled() && flag("ai", "logo_android", true)

val aiLogoEnabled: Boolean get() = aiLogoEnabled()

val aiLogosEnabled: Boolean get() = aiLogoEnabled()

val aiImagesEnabled: Boolean get() = aiToolsEnabled() && flag("ai", "image_android", true)

val aiIconsEnabled: Boolean get() = aiToolsEnabled() && flag("ai", "icon_android", true)

val hasAiIcon: Boolean get() = aiIconsEnabled

fun hasAiImages(): Boolean = aiImagesEnabled

fun hasAiLogos(): Boolean = aiLogoEnabled()

fun hasAiText(): Boolean = aiToolsEnabled() && flag("ai", "text_android", true)

fun canShowAiLogo(): Boolean = aiLogoEnabled()

/** The AI assistant carries a name of its own (see [AiBranding]). */
fun hasCustomAiName(): Boolean = AiBranding.hasCustomName()

fun hasNamedAi(): Boolean = hasCustomAiName()

val aiBrandingEnabled: Boolean get() = hasCustomAiName()

val hasAiBranding: Boolean get() = hasCustomAiName()

/** Logos can be found automatically from the company's web site. */
fun canDetectLogo(): Boolean = flag("digital_card", "logo_dev_enabled", false)

// Tools ------------------------------------------------------------------------------------------

fun hasBackgroundRemovalTool(): Boolean = toolEnabled("background_remover") && currentCompany()?.hasBackgroundRemover != false

fun hasDigitalCardTool(): Boolean = toolEnabled("digital_card")

val canOfferDigitalCard: Boolean get() = hasDigitalCardTool()

fun canShowDigitalCardBanner(): Boolean = hasDigitalCardTool() && Cache.digitalCards.isNullOrEmpty()

fun hasPdfEditorTool(): Boolean = toolEnabled("pdf") && flag("pdf", "editor_android", true)

val hasPdfEditor: Boolean get() = hasPdfEditorTool()

fun canEditPdf(): Boolean = hasPdfEditorTool()

val canEditPdfsDirectly: Boolean get() = hasPdfEditorTool()

fun canOpenPdfs(): Boolean = hasPdfEditorTool()

fun hasConvertTool(): Boolean = toolEnabled("pdf") && flag("pdf", "convert_android", true)

val canConvertPdf: Boolean get() = hasConvertTool()

/** PDFs can be imported as projects; companies may switch it off. */
fun hasPdfImport(): Boolean = toolEnabled("pdf") && flag("pdf", "import_android", true) && currentCompany()?.hasPdfImport != false

fun hasPdfTools(): Boolean = hasConvertTool() || hasPdfEditorTool()

/** The app offers sharing a plan with a team, so owners are invited to add members. */
fun canManageTeam(): Boolean = toolEnabled("team")

fun hasVideoEditorTool(): Boolean = toolEnabled("video") && flag("video", "editor_android", true)

fun hasVideoEditor(): Boolean = hasVideoEditorTool()

fun canEditVideosInApp(): Boolean = hasVideoEditorTool()

/** Downloaded images open in this app's viewer. */
val canOpenImagesInApp: Boolean get() = flag("export", "open_images_in_app_android", true)

/** Projects can be rendered on the device instead of by the server. */
val canRenderLocally: Boolean get() = flag("export", "render_locally_android", true)

/** Print proofs are always prepared by the server. */
val alwaysProcessOnServer: Boolean get() = flag("print", "always_process_on_server", false)

/** Micro apps list only the printable collections. */
fun filtersPrintables(): Boolean = flag("print", "filter_printables_$cookieAppName", false)

fun canGenerateQrCodes(): Boolean = flag("editor", "qr_code", true)

fun hasScheduler(): Boolean = toolEnabled("scheduler")

/** The scheduler runs inside this app rather than in the main app. */
fun hasBuiltInScheduler(): Boolean = hasScheduler() && flag("scheduler", "built_in_$cookieAppName", true)

fun canSchedule(): Boolean = hasBuiltInScheduler() && (!hasActiveCompany() || hasPermission("posts_manage"))

val canSchedule: Boolean get() = canSchedule()

/** The Noun Project icons are offered in the sticker picker. */
val canUseNounProject: Boolean get() = flag("element", "noun_project_android", true)

/** The marketplace (stock images) can be browsed; companies may switch it off. */
fun canBrowseMarketplace(): Boolean = flag("shutterstock", "enabled", true) && currentCompany()?.hasMarketplace != false

val hidesPhotodexia: Boolean get() = !flag("shutterstock", "photodexia_android", true)

val automationUsesPhotodexia: Boolean get() = section("templates")?.optJSONObject("automation")?.optBoolean("photodexia") == true

/** Free templates exist to pick from without a plan. */
fun hasFreeLibrary(): Boolean = (section("templates")?.optJSONArray("free_templates")?.length() ?: 0) > 0

// Automation -------------------------------------------------------------------------------------

private fun automation(): JSONObject? = section("templates")?.optJSONObject("automation")

fun autoCreateEnabled(): Boolean = automation()?.optBoolean("enabled_android_$cookieAppName") == true

fun automationEnabled(): Boolean = autoCreateEnabled()

/** Every template of an auto-create format is filled in, not only those marked for it. */
val autoCreateAlways: Boolean get() = autoCreateEnabled() && automation()?.optBoolean("always_android") == true

fun areAutomatedVideoLayoutsEnabled(): Boolean = autoCreateEnabled() && automation()?.optBoolean("video_layouts_android") == true

// Previews ---------------------------------------------------------------------------------------

fun animatedPreviewsSupported(): Boolean = flag("animation", "previews_android", true)

fun autoPlayPreviewsEnabled(): Boolean = animatedPreviewsSupported() && flag("animation", "autoplay_android", true)

// Brand kit --------------------------------------------------------------------------------------

fun brandKitEnabled(): Boolean = toolEnabled("brand_kit")

fun brandKitFeaturesEnabled(): Boolean = brandKitEnabled() && hasBrandKitAccess()

fun hidesBrandKit(): Boolean = !brandKitEnabled()

fun hidesBrandKitFilter(): Boolean = !brandKitFeaturesEnabled()

// Layout -----------------------------------------------------------------------------------------

fun hasHomeTab(): Boolean = uiFlag("home_tab", true)

fun hasSecondTab(): Boolean = uiFlag("second_tab", true)

fun hidesSecondTab(): Boolean = !uiFlag("show_second_tab", true)

fun hidesAllFormatsTab(): Boolean = !uiFlag("all_formats_tab", true)

/** Premium templates show a lock, unless the user may use them all. */
val hidesLockIcons: Boolean get() = allTemplatesUnlocked || !uiFlag("lock_icons", true)

fun hidesPreviouslyUploaded(): Boolean = !uiFlag("previously_uploaded", true)

val hasCreatePicker: Boolean get() = uiFlag("create_picker", true)

val compactGetStarted: Boolean get() = uiFlag("compact_get_started", false)

/** In a compact get-started row, the first item takes the measured height of the second. */
val matchGetStartedHeight: Boolean get() = uiFlag("match_get_started_height", true)

val collagesAsGrid: Boolean get() = uiFlag("collages_as_grid", false)

val fabEnabled: Boolean get() = uiFlag("discover_fab", false)

/** The other apps section of the home screen (shown when this is off). */
val appsEnabled: Boolean get() = uiFlag("apps", false)

/** Tablets in landscape and large tablets lay lists out wide. */
val hasWideLayout: Boolean get() = isTablet

/** The upgrade screen has its own title in the pricing config. */
val hasCustomUpgradeTitle: Boolean
    get() = !section("pricing")?.optJSONObject("upgrade_title")?.optString(cookieAppName).isNullOrEmpty()

fun hasExtraUpgradePage(): Boolean = flag("pricing", "extra_upgrade_page_android", false)

/** Partner (referral) offers of the pricing config apply to this app. */
fun hasPartnerFlow(): Boolean = section("pricing")?.optJSONArray("partner_apps").namesThisApp()

fun excludedFromYearlyV4(): Boolean = section("pricing")?.optJSONArray("yearly_v4_excluded_apps").namesThisApp()

fun forcedYearlyV4(): Boolean = section("pricing")?.optJSONArray("yearly_v4_forced_apps").namesThisApp()

// Sign-in and requests ---------------------------------------------------------------------------

private fun authConfig(): JSONObject? = section("auth")?.optJSONObject(cookieAppName)

/**
 * A social sign-in's answer signs in directly with the token it hands out, as the Google answer does
 * with [usesTokenSignIn]: only the flavors whose auth API hands out tokens (others have no hash).
 */
fun directSignInEnabled(): Boolean = usesTokenSignIn()

val guestModeAvailable: Boolean get() = authConfig()?.optBoolean("guest_mode", false) == true

/**
 * The page where businesses leave their contact details, tagged with where the user came from
 * ([source], already URL-encoded); null when the config names none.
 */
fun businessLeadUrl(source: String): String? =
    section("business")?.optString("lead_url")?.takeIf { it.isNotEmpty() }
        ?.let { "$it${if ('?' in it) '&' else '?'}utm_source=$source" }

/** The app only lets new accounts be made here; signing in happens elsewhere. */
val isSignUpOnly: Boolean get() = authConfig()?.optBoolean("sign_up_only", false) == true

/** Requests go without the user's credentials while no one is signed in. */
fun credentialsDisabled(): Boolean = sessionToken().isEmpty()

fun credentialsUnavailable(): Boolean = credentialsDisabled()

fun doNotAppendCredentials(): Boolean = credentialsDisabled()

val doNotAppendCredentials: Boolean get() = credentialsDisabled()

fun forceExternalRequest(): Boolean = credentialsDisabled()

/** The alternative (brand variant) site is a separate site from this app's own. */
val altSiteEnabled: Boolean get() = SupportContact.siteUrl() != AppConfig.baseUrl

/**
 * A shared or opened file can be read directly when another app sent it (and granted access);
 * [referrer] is that app's package, "unknown" when Android does not name it.
 */
fun canOpenFile(referrer: String?): Boolean =
    referrer != null && referrer != "unknown" && referrer != BuildConfig.APPLICATION_ID
