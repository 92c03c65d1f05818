package com.dorderio.app.utilities

import com.dorderio.app.AppConfig

/*
 * What this build is. The flavour is the base app name ("dorderio", or "fluer" for the brand
 * variant) followed by the micro app part, e.g. "dorderioBizc" (see AppNames). Nothing here may
 * read AppConfig's computed values: AppConfig reads isBrandVariant while it is being built.
 */

// Base app ---------------------------------------------------------------------------------------

fun isFluerFlavor(): Boolean = getAppName() == AppConfig.ALT_BRAND

val isFluerBased: Boolean get() = isFluerFlavor()

fun isFluerApp(): Boolean = isFluerFlavor()

@get:JvmName("getIsFluerApp")
val isFluerApp: Boolean get() = isFluerFlavor()

/**
 * The brand variant build, served by its own hosts.
 */
val isBrandVariant: Boolean get() = isFluerFlavor()

fun usesBrandVariantServers(): Boolean = isBrandVariant

fun usesBrandVariantWeb(): Boolean = isBrandVariant

@get:JvmName("getIsDorderio")
val isDorderio: Boolean get() = getAppName() == AppConfig.MAIN_BRAND

fun isDorderio(): Boolean = isDorderio

fun isDorderioFlavor(): Boolean = isDorderio && isMainApp()

/**
 * The main app, with every tool, as opposed to a micro app.
 */
val isDesignStudio: Boolean get() = isDorderio && isMainApp()

/**
 * A build made for another brand than the two of this code.
 */
val isBrandedBuild: Boolean get() = !isDorderio && !isFluerFlavor()

// Micro apps -------------------------------------------------------------------------------------

fun isBusinessCardsFlavor(): Boolean = currentMicroApp() == MicroApp.BIZC

val isBusinessCardsApp: Boolean get() = isBusinessCardsFlavor()

fun isCardsApp(): Boolean = isBusinessCardsFlavor()

val isDigitalCardApp: Boolean get() = isBusinessCardsFlavor()

/**
 * Builds for business use ("biz…" flavours).
 */
val isBusinessApp: Boolean get() = flavour.startsWith("biz")

fun isLogoApp(): Boolean = currentMicroApp() == MicroApp.LOGO

@get:JvmName("getIsLogoApp")
val isLogoApp: Boolean get() = isLogoApp()

fun isWattpadFlavor(): Boolean = currentMicroApp() == MicroApp.WATT

/**
 * Micro apps do one thing, without the main app's overview and tools.
 */
fun isSingleFeatureApp(): Boolean = isMicroApp()

@get:JvmName("getIsStandaloneApp")
val isStandaloneApp: Boolean get() = isMicroApp()

fun isStandaloneApp(): Boolean = isStandaloneApp

fun isVideoFlavor(): Boolean = flavour.startsWith("video")

@get:JvmName("getIsVideoApp")
val isVideoApp: Boolean get() = isVideoFlavor()

fun isVideoApp(): Boolean = isVideoApp

fun isPdfApp(): Boolean = flavour.startsWith("pdf")

@get:JvmName("getIsPdfEditor")
val isPdfEditor: Boolean get() = isPdfApp()

fun isPdfEditor(): Boolean = isPdfEditor

fun isPdfEditorApp(): Boolean = isPdfApp()

@get:JvmName("getIsPdfEditorApp")
val isPdfEditorApp: Boolean get() = isPdfApp()

/**
 * The PDF editor is this app rather than a separate one to open.
 */
fun isPdfEditorSameApp(): Boolean = isPdfApp()

fun isPdfFocused(): Boolean = isPdfApp()

@get:JvmName("getIsImageApp")
val isImageApp: Boolean get() = flavour.startsWith("image")

fun isImageApp(): Boolean = isImageApp

val isPrintFlavor: Boolean get() = flavour.startsWith("print")

fun isQrApp(): Boolean = flavour.startsWith("qr")

fun isConverterApp(): Boolean = flavour.startsWith("converter")

/** Builds that sell credits instead of plans. */
val isCreditsApp: Boolean get() = flavour.startsWith("credits")

val isLogoMakerApp: Boolean get() = isLogoApp()

/** Company templates opened by company domain: the main app and the business card app. */
fun supportsCompanyTemplates(): Boolean = flavour.isEmpty() || isBusinessCardsFlavor()

private var coldStartPending = true

/** True the first time it is read in this process, i.e. on the launch that started the process. */
val isColdStart: Boolean get() = coldStartPending.also { coldStartPending = false }

fun isLiteApp(): Boolean = flavour.endsWith("lite")

val isLiteVersion: Boolean get() = isLiteApp()

val isStarterApp: Boolean get() = flavour.startsWith("starter")

/**
 * Partner offers of the pricing config apply to this app.
 */
val isPartnerApp: Boolean get() = hasPartnerFlow()

fun isPartnerBrand(): Boolean = hasPartnerFlow()

// Environment ------------------------------------------------------------------------------------

val isProduction: Boolean get() = AppConfig.prod

fun isInternalBuild(): Boolean = !AppConfig.prod

val isTestMode: Boolean get() = AppConfig.testing

/**
 * The environment was pointed at another server in the settings.
 */
val isSelfHosted: Boolean get() = AppConfig.envOverride

val isTrustedHost: Boolean get() = AppConfig.envOverride

fun useStaticHost(): Boolean = AppConfig.envOverride

fun usesDebugServer(): Boolean = AppConfig.envOverride

fun usesDevServer(): Boolean = !AppConfig.prod && !AppConfig.staging

fun useStagingServer(): Boolean = AppConfig.staging

/**
 * The brand variant hosts sign users in through their own API ("api/…") and hand out JWTs.
 */
fun usesDetachedAuthApi(): Boolean = usesBrandVariantServers()

fun usesApiLogin(): Boolean = usesDetachedAuthApi()

fun usesTokenSignIn(): Boolean = usesDetachedAuthApi()

val isNewApi: Boolean get() = usesDetachedAuthApi()

/**
 * Staff accounts (AppConfig.specialUserIds).
 */
fun isInternalUser(): Boolean = loggedInUserId.toLongOrNull()?.let { it in AppConfig.specialUserIds } == true

fun isTestUser(): Boolean = isInternalUser()

// Credentials ------------------------------------------------------------------------------------

/*
 * Requests carry the user's credentials only when someone is signed in.
 */

fun shouldSkipCredentials(): Boolean = isSignedOut()

fun skipCredentials(): Boolean = isSignedOut()

fun noCredentials(): Boolean = isSignedOut()

fun shouldNotAppendCredentials(): Boolean = isSignedOut()

fun shouldOmitCredentials(): Boolean = isSignedOut()

val legacyApi: Boolean get() = isSignedOut()

fun isUsageAllowed(): Boolean = isSignedOut()

fun isUsageTracked(): Boolean = isSignedOut()
