/*
 * Holds the environment selection and the fixed strings and numbers the rest of the app shares:
 * status and case codes, argument, command, event and preference keys, product and plan ids,
 * request paths and server addresses. Four mutable flags (prod, staging, testing, qc) and
 * envOverride choose the environment. baseUrl, prodBuild and the brand-dependent ids, limits and
 * suffixes are worked out once, on first use of the object. The url getters such as apiUrl,
 * parserBootUrl and uploadUrl re-run their when chains on every read, so a flag change reaches
 * them at once but not the values fixed at initialisation. Some getters also read the default
 * preferences or the config objects on Dorderio each time.
 */
package com.dorderio.app

import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.Limits
import com.dorderio.app.utilities.StorageRegions
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.excludedFromYearlyV4
import com.dorderio.app.utilities.forcedYearlyV4
import com.dorderio.app.utilities.isBrandVariant
import com.dorderio.app.utilities.qualifiesForYearlyV4
import com.dorderio.app.utilities.usesBrandVariantServers
import com.dorderio.app.utilities.usesBrandVariantWeb
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getString
import java.util.concurrent.TimeUnit

/**
 * Environment endpoints, preference keys, command names and other constants shared across the app.
 */
object AppConfig {

    /**
     * Environment flags. In each when chain the first true flag wins, in the order prod, staging,
     * testing, qc; apiUrl and portalUrl check envOverride between staging and testing. With the
     * defaults only prod is true. Changing a flag at run time reaches every getter on its next
     * read, but not baseUrl, prodBuild or the other values computed once at initialisation.
     */
    var prod = true

    /**
     * Selects the staging servers, called "build" in host names and in isBuild. Every getter tests
     * prod before staging, so staging only changes a result when prod is false.
     */
    var staging = false

    /**
     * Selects the QA servers. Both testing and qc make environmentName report "qa" and make isTest
     * true. parserBootUrl, pdfAddonsUrl, gilesUrl and websocketUrl treat the two alike. baseUrl,
     * apiUrl and portalUrl tell them apart.
     */
    var testing = false

    /**
     * Selects the QC servers, whose hosts are the QA ones with "qa" replaced by "qc" (see
     * qcSiteUrl, apiUrl and portalUrl). It is checked after testing, so with both true the QA
     * hosts are used.
     */
    var qc = false

    /**
     * Site for the case of baseUrl where no flag is set. Its switch to the brand variant dev site
     * tests usesBrandVariantServers(), while the QA, QC and build sites below test isBrandVariant.
     * A change to one of these conditions does not carry over to the others.
     */
    val devSiteUrl = "https://makeartisano.example/".let { if (usesBrandVariantServers() && "https://artisano.example/".contains("petalo")) "https://dev.petalo.example/" else it }

    val qaSiteUrl = "https://qaartisano.example/".let { if (isBrandVariant && "https://artisano.example/".contains("petalo")) "https://dev.petalo.example/" else it }

    /**
     * replace swaps every "qa" in the QA site address for "qc". There is exactly one, so the
     * result is the QC host of the same domain. The brand variant check then runs on the already
     * swapped value.
     */
    val qcSiteUrl = "https://qaartisano.example/".replace("qa", "qc").let { if (isBrandVariant && "https://artisano.example/".contains("petalo")) "https://dev.petalo.example/" else it }

    val buildSiteUrl = "https://buildartisano.example/".let { if (isBrandVariant && "https://artisano.example/".contains("petalo")) "https://build.petalo.example/" else it }

    /**
     * Chosen once, when the object is initialised, from the flags as they are at that moment: prod
     * gives the main site, then staging the build site, testing the QA site, qc the QC site, and
     * otherwise the dev site. Because this is a stored var and not a getter, setting a flag
     * afterwards leaves it unchanged; only an assignment changes it. usesMainHosts, webUrl and
     * baseSiteUrl read this stored value, so they follow an assignment but not a flag change.
     */
    var baseUrl = when {
        prod -> "https://artisano.example/"
        staging -> buildSiteUrl
        testing -> qaSiteUrl
        qc -> qcSiteUrl
        else -> devSiteUrl
    }
    /**
     * Computed on each read, so unlike baseUrl it follows the flags as they are now. testing and
     * qc share the name "qa", and the case with no flag set reports "testing". Code comparing
     * against these names must use exactly these strings. Example: prod, staging and testing false
     * with qc true gives "qa".
     */
    val environmentName: String get() = when {
        prod -> "prod"
        staging -> "staging"
        testing || qc -> "qa"
        else -> "testing"
    }

    /**
     * When true and neither prod nor staging is set, apiUrl, portalUrl and aiBackendUrl build
     * their hosts from the address stored under PREFS_KEY_ENVIRONMENT_OVERRIDE in the default
     * preferences, instead of using the fixed dev, QA and QC hosts. authUrl, aiUrl,
     * brandVariantApiUrl and businessApiUrl reach it only by returning apiUrl. baseUrl,
     * websocketUrl and the parser, giles and upload getters do not read it.
     */
    var envOverride = false

    /**
     * A copy of prod taken at initialisation. Later changes to prod do not alter it, so it records
     * the environment as it was when the object was first used.
     */
    val prodBuild = prod

    val BLUESITE_URL = "http://bluesite.artisano.example/dashboard/newadmin/webapp/groove"
    /**
     * Same text as DEV_API_URL_2. brandVariantApiUrl returns this one for testing, qc and the dev
     * case.
     */
    const val DEV_API_URL = "https://api.dev.petalo.example/"

    /**
     * HTTP status codes as plain Ints, for comparing against response codes. Being const, each use
     * is compiled in as the number itself.
     */
    const val CODE_200 = 200
    const val CODE_201 = 201
    const val CODE_202 = 202
    const val CODE_203 = 203
    const val CODE_204 = 204
    /**
     * Holds 204, like CODE_204. In a when over a status, the first matching branch wins, so a
     * later branch for the same value is never reached.
     */
    const val CODE_204_2 = 204
    const val CODE_206 = 206
    const val CODE_207 = 207
    const val CODE_208 = 208
    const val CODE_226 = 226
    const val CODE_400 = 400
    const val CODE_401 = 401
    const val CODE_402 = 402
    const val CODE_403 = 403
    const val CODE_404 = 404
    const val CODE_406 = 406
    const val CODE_409 = 409
    const val CODE_412 = 412
    const val CODE_415 = 415
    const val CODE_422 = 422
    const val CODE_423 = 423
    const val CODE_428 = 428
    const val CODE_429 = 429
    const val CODE_500 = 500
    const val CODE_503 = 503
    const val CODE_525 = 525
    const val CODE_526 = 526
    const val CODE_598 = 598
    const val CODE_599 = 599
    /**
     * Outside the three-digit range of standard HTTP status codes, so no real HTTP status line can
     * carry it.
     */
    const val CODE_999 = 999

    /**
     * Codes from 9000 on. The name suffix is a running count, not the value: CODE_ through CODE_7
     * are 9000 to 9007, then CODE_8 jumps to 9100 and CODE_15 is 9107. Go by the value when
     * matching.
     */
    const val CODE_ = 9000
    const val CODE_1 = 9001
    const val CODE_2 = 9002
    const val CODE_3 = 9003
    const val CODE_4 = 9004
    const val CODE_5 = 9005
    const val CODE_6 = 9006
    const val CODE_7 = 9007
    const val CODE_8 = 9100
    const val CODE_9 = 9101
    const val CODE_10 = 9102
    const val CODE_11 = 9103
    const val CODE_12 = 9104
    const val CODE_13 = 9105
    const val CODE_14 = 9106
    const val CODE_15 = 9107

    /**
     * 9200 and 9201; the suffixes only keep the names apart.
     */
    const val CODE_0 = 9200
    const val CODE_0_2 = 9201

    /**
     * Names and values part here: CODE_0_3 is 1000, CODE_0_4 and CODE_0_5 are 1120 and 1121, while
     * CODE_1000 holds 1122 and CODE_1120 holds 1123. A check written against CODE_1000 therefore
     * matches 1122, not 1000.
     */
    const val CODE_0_3 = 1000
    const val CODE_0_4 = 1120
    const val CODE_0_5 = 1121
    const val CODE_1000 = 1122
    const val CODE_1120 = 1123

    const val CODE_4122 = 4122
    const val CODE_4124 = 4124
    const val CODE_5001 = 5001
    const val CODE_5002 = 5002
    const val CODE_6001 = 6001
    const val CODE_6002 = 6002
    const val CODE_6003 = 6003

    const val CODE_7001 = 7001
    const val CODE_7002 = 7002
    const val CODE_7003 = 7003
    const val CODE_8001 = 8001
    const val CODE_8002 = 8002

    /**
     * A count of days as an Int. Convert through TimeUnit.DAYS.toMillis or a Long before scaling
     * to milliseconds: 90 days is 7,776,000,000 ms, which does not fit in an Int.
     */
    const val DAYS_90 = 90

    /**
     * A getter, so it follows the flags at each read: 261542 when prod or staging is set, 64698
     * for the dev, QA and QC cases.
     */
    val maxFileSize: Long get() = if (prod || staging) 261542 else 64698

    /**
     * Argument keys. A value stored under one of these texts can only be read back with the same
     * text, so the sender and the reader must use the same constant. Two constants with equal text
     * would name the same entry.
     */
    const val ARG_ENTERPRISE = "argEnterprise"
    const val ARG_CREATE_FLOW = "argCreateFlow"
    const val ARG_SHOW_ALL = "argShowAll"
    const val ARG_URL_STRING = "argUrlString"
    const val ARG_DATE_TIME = "argDateTime"
    const val ARG_PROJECT = "argProject"
    const val ARG_PAGE_COUNT = "argPageCount"
    const val ARG_MULTI_SELECT = "argMultiSelect"
    const val ARG_SELECTED_MEDIA = "argSelectedMedia"
    const val ARG_PROJECT_ID = "argProjectId"
    const val ARG_TEMPLATE_ID = "argTemplateId"
    const val ARG_FOLDER_ID = "argFolderId"
    const val ARG_QUALITY = "argQuality"
    const val ARG_OPTIONS = "argOptions"
    const val ARG_COLORS = "argColors"
    const val ARG_RESTRICTIONS = "argRestrictions"
    const val ARG_SELECTED_INDUSTRY = "argSelectedIndustry"
    const val ARG_MLS_IMAGES = "argMlsImages"
    const val ARG_MLS_RESULT_ID = "argMlsResultId"
    const val ARG_MLS_RESULT_KEY = "argMlsResultKey"
    const val ARG_LOG_OUT_FLOW = "argLogOutFlow"
    const val ARG_SINGLE_SELECTION_FLOW = "argSingleSelectionFlow"
    const val ARG_UPDATED_USER_DETAILS = "argUpdatedUserDetails"
    const val ARG_PART = "argPart"
    const val ARG_REOPEN_APP_ON_FINISH = "argReopenAppOnFinish"
    const val ARG_AI_FLOW = "argAiFlow"
    const val ARG_ADDRESSES = "argAddresses"
    const val ARG_PRINT_ORDER = "argPrintOrder"
    const val ARG_PRINT_ADDRESS = "argPrintAddress"
    const val ARG_CREATED_FROM_TEMPLATE = "argCreatedFromTemplate"
    const val ARG_INCENTIVE = "argIncentive"
    const val ARG_COUNTRY_CODES = "argCountryCodes"
    const val ARG_PICK_TEMPLATE_FLOW_TYPE = "argPickTemplateFlowType"
    const val ARG_SHOW_BRAND_KIT_AND_ADD_TO_RECENT = "argShowBrandKitAndAddToRecent"
    const val ARG_FORMAT_TO_OPEN = "argFormatToOpen"
    const val ARG_SHOW_MORE_OPTIONS = "argShowMoreOptions"
    const val ARG_PROJECT_IS_PDF = "argProjectIsPdf"
    const val ARG_HOME_SECTION_LABEL = "argHomeSectionLabel"
    const val ARG_PREVIEW_URL = "argPreviewUrl"
    const val ARG_ELEMENT_TYPE = "argElementType"
    const val ARG_ADD_URI_TO_VIDEO_PROJECT = "argAddUriToVideoProject"
    const val ARG_ONBOARDING_WORKSPACE_FOR_CUSTOMIZATION = "argOnboardingWorkspaceForCustomization"
    const val ARG_START_SESSION = "argStartSession"
    const val ARG_COMPANY_ID = "argCompanyId"
    const val ARG_LICENSEABLE = "argLicenseable"
    const val ARG_PREVIEW_BLANK_SIZE = "argPreviewBlankSize"
    const val ARG_FOLDERS = "argFolders"
    const val ARG_TARGET_MEDIA_INDICES = "argTargetMediaIndices"
    const val ARG_EDITOR_CURRENT_PAGE = "argEditorCurrentPage"
    const val ARG_SKIP_EDITING_OPTIONS = "argSkipEditingOptions"
    const val ARG_ON_EDITOR_LOADED_JS_STRING_TO_RUN = "argOnEditorLoadedJsStringToRun"
    const val ARG_ON_PAGE_CHANGED_JS_STRING_TO_RUN = "argOnPageChangedJsStringToRun"
    const val ARG_MEDIA_PICKING_FLOW = "argMediaPickingFlow"
    const val ARG_TRANSITION_NAME = "argTransitionName"
    const val ARG_EXPORT_FLOW = "argExportFlow"

    const val ARG_SELECTED_COLOR = "argSelectedColor"
    const val ARG_EXTERNAL_REFERENCE_ID = "argExternalReferenceId"
    const val ARG_PRINT_SLUG = "argPrintSlug"
    const val ARG_REFRESH = "argRefresh"
    const val ARG_PURCHASE = "argPurchase"
    const val ARG_PURCHASE_IS_SUBSCRIPTION = "argPurchaseIsSubscription"
    const val ARG_EDITING = "argEditing"
    const val ARG_USE_IN_EDITOR_AFTER_UPLOAD_TO_BRAND_KIT = "argUseInEditorAfterUploadToBrandKit"
    const val ARG_PURCHASE_SIGNATURE = "argPurchaseSignature"
    const val ARG_INSIDE_PRINTABLES_CAMPAIGN = "argInsidePrintablesCampaign"

    /**
     * Store product ids. The billing period appears between dots, which is what the infix
     * constants further down look for: MONTHLY_3_PRODUCT_ID contains ".monthly." and
     * PDF_WEEKLY_4_PRODUCT_ID contains ".weekly.".
     */
    const val MONTHLY_3_PRODUCT_ID = "com.dorderio.monthly.3"
    const val YEARLY_3_PRODUCT_ID = "com.dorderio.yearly.3"
    /**
     * Contains both ".yearly." and ".discount.", so it matches YEARLY_INFIX as well as the main
     * variant's offerSuffix.
     */
    const val YEARLY_DISCOUNT_1_PRODUCT_ID = "com.dorderio.yearly.discount.1"
    const val VIDEO_YEARLY_1_PRODUCT_ID = "com.dorderio.video.yearly.1"
    const val VIDEO_YEARLY_DISCOUNT_1_PRODUCT_ID = "com.dorderio.video.yearly.discount.1"
    const val PDF_WEEKLY_4_PRODUCT_ID = "com.dorderio.pdf.weekly.4"
    const val PDF_MONTHLY_6_PRODUCT_ID = "com.dorderio.pdf.monthly.6"
    const val PDF_YEARLY_3_PRODUCT_ID = "com.dorderio.pdf.yearly.3"
    const val PDF_YEARLY_DISCOUNT_1_PRODUCT_ID = "com.dorderio.pdf.yearly.discount.1"

    /**
     * These ids have no "com." prefix and no period infix. CREDITS_3_DISCOUNT_1 still contains
     * ".discount.", so a check against the main variant's offerSuffix matches it.
     */
    const val CREDITS_1_1 = "credits.1.1"
    const val CREDITS_2_1 = "credits.2.1"
    const val CREDITS_3_1 = "credits.3.1"
    const val CREDITS_3_DISCOUNT_1 = "credits.3.discount.1"
    const val CREDITS_3_FULL_1 = "credits.3.full.1"

    const val BUSINESS_YEARLY_2 = "com.dorderio.business.yearly.2"
    const val BUSINESS_MONTHLY_2 = "com.dorderio.business.monthly.2"

    /**
     * Underscore-separated, unlike the dotted ids above, so neither BUSINESS_INFIX nor
     * MONTHLY_INFIX matches it. BUSINESS_MONTHLY_2 above does contain both ".business." and
     * ".monthly.".
     */
    const val BUSINESS_MONTHLY = "business_monthly"
    const val BUSINESS_ANNUAL = "business_annual"
    /**
     * Starts with "pro." with no dot in front, so it contains YEARLY_INFIX but not PRO_INFIX.
     */
    const val PRO_PLUS_YEARLY_1 = "pro.yearly.1"
    const val PRO_PLUS_YEARLY_DISCOUNT_1 = "pro.yearly.discount.1"
    const val ARG_SHOWCASE_ANIMATION = "argShowcaseAnimation"
    const val ARG_SKIP_WHATS_NEW = "argSkipWhatsNew"
    const val ARG_COMPANY_DOMAIN = "argCompanyDomain"
    const val ARG_FAMILY_IS_UPLOADED = "argFamilyIsUploaded"
    const val ARG_LAYOUT_FORMAT = "argLayoutFormat"
    const val ARG_TEMPLATE = "argTemplate"
    const val ARG_BRAND_KIT_CONTEXT = "argBrandKitContext"
    const val ARG_REVERSE = "argReverse"
    const val ARG_AUTOMATION_FLOW = "argAutomationFlow"
    const val ARG_QR_VIEW_FIELD = "argQrViewField"
    const val ARG_SECURE = "argSecure"
    const val ARG_JUST_SHOW_LOADING = "argJustShowLoading"
    const val ARG_FROM_IMAGE = "argFromImage"
    const val ARG_ADD_SCREENSHOT = "argAddScreenshot"
    const val ARG_SET_PASSWORD = "argSetPassword"
    const val ARG_EXIT_FLOW = "argExitFlow"
    const val ARG_PDF_FLOW = "argPdfFlow"
    const val ARG_DISABLE_NO_COLOR_OPTION = "argDisableNoColorOption"
    const val ARG_SHOW_CUSTOM_COLOR_PICKER = "argShowCustomColorPicker"
    const val ARG_AUTOMATED_COLLECTION = "argAutomatedCollection"
    const val ARG_AUTOMATED_TEMPLATE = "argAutomatedTemplate"
    const val ARG_LAST_AI_WRITE_RESPONSE = "argLastAiWriteResponse"
    const val ARG_DELEGATE_SHAPE_REQUESTS = "argDelegateShapeRequests"
    const val ARG_FULLSCREEN = "argFullscreen"
    const val ARG_SKIP_WELCOME = "argSkipWelcome"
    const val ARG_PALETTE = "argPalette"
    const val ARG_SHOW_REDO = "argShowRedo"
    const val ARG_SHOW_TITLE = "argShowTitle"
    const val ARG_SHOW_UNDO = "argShowUndo"
    const val ARG_TEMPLATES_COLLECTION = "argTemplatesCollection"
    const val ARG_VIDEO_ASSEMBLY_SKIPPED = "argVideoAssemblySkipped"
    const val ARG_MIN_DATE_TIME = "argMinDateTime"
    const val ARG_MAX_DATE_TIME = "argMaxDateTime"
    const val ARG_DISABLE_BACKGROUND_PICKER = "argDisableBackgroundPicker"
    const val ARG_SHOW_QR_TOP_BAR = "argShowQrTopBar"
    const val ARG_FLATTEN_FORMS = "argFlattenForms"
    const val ARG_FLATTEN_ANNOTATIONS = "argFlattenAnnotations"
    const val ARG_FROM_GIF = "argFromGif"
    const val ARG_REMOVE_OTHER_COUNTRY_OPTION = "argRemoveOtherCountryOption"
    const val ARG_UPDATED_SETTINGS = "argUpdatedSettings"
    const val ARG_PRINT_EDITOR_PRELOAD = "argPrintEditorPreload"
    const val ARG_PRINT_SHIPPING_METHOD = "argPrintShippingMethod"
    const val ARG_PRINT_MIRROR_EDGES = "argPrintMirrorEdges"
    const val ARG_PRINT_BLEED = "argPrintBleed"
    const val ARG_PRINT_REPAIR_PROJECT = "argPrintRepairProject"
    const val ARG_PRINT_PAGES = "argPrintPages"
    const val ARG_PRINT_REVIEW = "argPrintReview"
    const val ARG_PRINT_FINAL_REVIEW = "argPrintFinalReview"
    const val ARG_SAVING_ERROR_FLOW = "argSavingErrorFlow"
    const val ARG_FONT_SIZE = "argFontSize"
    const val ARG_AUTO_ENTER = "argAutoEnter"
    const val ARG_AS_STICKER = "argAsSticker"
    const val ARG_SCHEDULE_FLOW = "argScheduleFlow"
    const val ARG_WIDTH = "argWidth"
    const val ARG_OFFER_VIDEO_TRANSITIONS = "argOfferVideoTransitions"
    const val ARG_LICENSEABLES = "argLicenseables"
    const val ARG_SPLIT_BY_HARD_LIMIT = "argSplitByHardLimit"
    const val ARG_DIGITAL_CARD_FLOW = "argDigitalCardFlow"
    const val ARG_NEW_PASSWORD = "argNewPassword"
    const val ARG_TITLE = "argTitle"
    const val ARG_CARD_DETAILS = "argCardDetails"
    const val ARG_OFFER_SEPARATE_GIF_OPTION = "argOfferSeparateGifOption"
    const val ARG_SEARCH_TYPE = "argSearchType"
    const val ARG_AI_IMAGE_REQUESTED_FLOW = "argAiImageRequestedFlow"
    const val ARG_DISABLE_ONLINE_OPTIONS = "argDisableOnlineOptions"
    const val ARG_NESTED_SETUP = "argNestedSetup"
    const val ARG_BACK_REMOVER_FLOW = "argBackRemoverFlow"
    const val ARG_FLATTEN_REDACTIONS= "argFlattenRedactions"
    const val ARG_SELECTED_USER_TYPE= "argSelectedUserType"
    const val ARG_CONVERT_TO_PDF_ACTION = "argConvertToPdfAction"
    const val ARG_HIDE_IMPORT = "argHideImport"
    const val ARG_SUBTITLE = "argSubtitle"
    const val ARG_PDF_CONVERT_ACTION = "argPdfConvertAction"
    const val ARG_PDF_SECURITY_ACTION = "argPdfSecurityAction"
    const val ARG_PREVENT_DELETION_OF_ADDRESS_ID = "argPreventDeletionOfAddressId"
    const val ARG_BRAND_ASSETS_ONLY = "argBrandAssetsOnly"
    const val ARG_EDITOR_REPLACE_TEXT = "argEditorReplaceText"
    const val ARG_SHOW_SET = "argShowSet"
    const val ARG_COMPANY_LOGO = "argCompanyLogo"
    const val ARG_COMPANY_LOGO_THUMB = "argCompanyLogoThumb"
    const val ARG_EXPORT_PAGES = "argExportPages"
    const val ARG_FROM_IN_APP = "argFromInApp"
    const val ARG_ADD_FLOW = "argAddFlow"
    const val ARG_YOU_TUBE = "argYouTube"
    const val ARG_SHOW_HINT = "argShowHint"
    const val ARG_EXTENSION = "argExtension"
    const val ARG_EXPORT_FORMAT = "argExportFormat"
    const val ARG_KEEP_PAGE_ORDER_OPEN = "argKeepPageOrderOpen"
    const val ARG_PREVIEW_REAL_SIZE = "argPreviewRealSize"

    const val ARG_CREATE_WORKSPACE_FLOW = "argCreateWorkspaceFlow"
    const val ARG_USER_ID = "argUserId"
    const val ARG_CAMPAIGN_ID = "argCampaignId"
    const val ARG_ADD_OWN_ELEMENTS = "argAddOwnElements"
    const val ARG_REASON = "argReason"
    const val ARG_STYLE = "argStyle"
    const val ARG_FROM_ONBOARDING = "argFromOnboarding"
    const val ARG_RESTRICTED_TEMPLATE = "argRestrictedTemplate"
    const val ARG_REQUIRED_CREDIT = "argRequiredCredit"
    const val ARG_ACTION = "argAction"
    const val ARG_SHARE_TO_PACKAGE = "argShareToPackage"
    const val ARG_SHARE_TO_COMPONENT = "argShareToComponent"
    const val ARG_WAIT_FOR_UPLOAD = "argWaitForUpload"
    const val ARG_TRIGGERED_AI_LOGO = "argTriggeredAiLogo"
    
    const val STATIC = "static"
    const val STICKY = "sticky"
    const val CAUTIOUS = "cautious"
    const val FONT_CAUTIOUS = "font_cautious"
    const val PAYMENT_CAUTIOUS = "payment_cautious"
    const val COLOR = "color"
    /**
     * Font style names: a weight word, optionally followed by "Italic" or "Oblique", in CamelCase
     * with no separator. String equality in Kotlin is case-sensitive, so "Semibold" is not equal
     * to SEMI_BOLD unless both sides are lowered first.
     */
    const val BLACK = "Black"
    const val BLACK_ITALIC = "BlackItalic"
    const val BLACK_OBLIQUE = "BlackOblique"
    const val ULTRA = "Ultra"
    const val ULTRA_ITALIC = "UltraItalic"
    const val ULTRA_OBLIQUE = "UltraOblique"
    const val ULTRA_LIGHT = "UltraLight"
    const val ULTRA_LIGHT_ITALIC = "UltraLightItalic"
    const val ULTRA_LIGHT_OBLIQUE = "UltraLightOblique"
    const val ULTRA_BLACK = "UltraBlack"
    const val ULTRA_BLACK_ITALIC = "UltraBlackItalic"
    const val ULTRA_BLACK_OBLIQUE = "UltraBlackOblique"
    const val EXTRA = "Extra"
    const val EXTRA_ITALIC = "ExtraItalic"
    const val EXTRA_OBLIQUE = "ExtraOblique"
    const val EXTRA_LIGHT = "ExtraLight"
    const val EXTRA_LIGHT_ITALIC = "ExtraLightItalic"
    const val EXTRA_LIGHT_OBLIQUE = "ExtraLightOblique"
    const val NORMAL = "Normal"
    const val NORMAL_ITALIC = "NormalItalic"
    const val NORMAL_OBLIQUE = "NormalOblique"
    const val MEDIUM = "Medium"
    const val MEDIUM_ITALIC = "MediumItalic"
    const val MEDIUM_OBLIQUE = "MediumOblique"
    const val DEMI_BOLD = "DemiBold"
    const val DEMI_BOLD_ITALIC = "DemiBoldItalic"
    const val DEMI_BOLD_OBLIQUE = "DemiBoldOblique"
    /**
     * BOLD is a suffix of DEMI_BOLD, SEMI_BOLD and EXTRA_BOLD, and LIGHT of ULTRA_LIGHT and
     * EXTRA_LIGHT. A check with endsWith or contains must therefore try the longer names first, or
     * "ExtraBold" is taken for "Bold".
     */
    const val BOLD = "Bold"
    const val BOLD_ITALIC = "BoldItalic"
    const val BOLD_OBLIQUE = "BoldOblique"
    const val EXTRA_BOLD = "ExtraBold"
    const val EXTRA_BOLD_ITALIC = "ExtraBoldItalic"
    const val EXTRA_BOLD_OBLIQUE = "ExtraBoldOblique"
    const val HEAVY = "Heavy"
    const val HEAVY_ITALIC = "HeavyItalic"
    const val HEAVY_OBLIQUE = "HeavyOblique"
    const val LIGHT = "Light"
    const val LIGHT_ITALIC = "LightItalic"
    const val LIGHT_OBLIQUE = "LightOblique"
    const val REGULAR = "Regular"
    const val REGULAR_ITALIC = "RegularItalic"
    const val REGULAR_OBLIQUE = "RegularOblique"
    const val SEMI_BOLD = "SemiBold"
    const val SEMI_BOLD_ITALIC = "SemiBoldItalic"
    const val SEMI_BOLD_OBLIQUE = "SemiBoldOblique"
    /**
     * Bare slant names. Every *_ITALIC and *_OBLIQUE value above ends with one of these two, so
     * endsWith(ITALIC) or endsWith(OBLIQUE) tells slanted from upright whatever the weight.
     */
    const val OBLIQUE = "Oblique"
    const val ITALIC = "Italic"
    const val HAIRLINE = "Hairline"
    const val HAIRLINE_ITALIC = "HairlineItalic"
    const val HAIRLINE_OBLIQUE = "HairlineOblique"
    const val THIN = "Thin"
    const val THIN_ITALIC = "ThinItalic"
    const val THIN_OBLIQUE = "ThinOblique"
    /**
     * Same text as LANGUAGE_CODE_2 further down; either constant names the same entry.
     */
    const val LANGUAGE_CODE = "language_code"
    const val STATUS = "status"
    /**
     * Address field names in snake_case. Like the other lowercase keys here, they only match field
     * names spelled exactly this way.
     */
    const val ADDRESS_LINE_1 = "address_line_1"
    const val ADDRESS_LINE_2 = "address_line_2"
    const val CITY = "city"
    const val STATE = "state"
    const val POSTCODE = "postcode"
    const val COUNTRY = "country"
    const val VALIDATED = "validated"
    const val NONE = "none"
    const val NOT_LOGGED_IN = "not_logged_in"
    const val RECEIVE = "receive"
    const val SEEN_PAGES = "seen_pages"
    const val S3_KEY= "s3_key"
    const val PDF_GENERAL_USE= "pdf_general_use"
    const val IMAGE_BACKGROUND_1= "image_background_1"
    const val IMAGE_BACKGROUND_2= "image_background_2"
    const val IMAGE_BACKGROUND_3= "image_background_3"
    const val IMAGE_BACKGROUND_4= "image_background_4"
    const val PDF_SPECIFIC_USE= "pdf_specific_use"

    /**
     * Names grouped by prefix: text_, image_, logo_, colour_, font_, vector_, icon_, video_,
     * assets_, campaigns_ and function_. The colour names use the spelling "colour", while COLOR
     * above and the FUNCTION_USE_*_COLORS names use "color", so the two spellings are different
     * keys.
     */
    const val TEXT_ADD = "text_add"
    const val TEXT_COLOUR = "text_colour"
    const val TEXT_ALIGNMENT = "text_alignment"
    const val TEXT_CHANGE_CONTENT = "text_change_content"
    const val TEXT_SPACING = "text_spacing"
    const val TEXT_FONT_SIZE = "text_font_size"
    const val TEXT_FONT_FAMILY = "text_font_family"
    const val TEXT_DECORATION = "text_decoration"

    const val IMAGE_ADD = "image_add"
    const val IMAGE_CROP = "image_crop"
    const val IMAGE_CONTENT = "image_content"
    const val IMAGE_FILTER = "image_filter"
    const val IMAGE_GENERAL_1 = "image_general_1"
    const val IMAGE_GENERAL_2 = "image_general_2"
    const val IMAGE_GENERAL_3 = "image_general_3"
    const val IMAGE_GENERAL_4 = "image_general_4"
    const val IMAGE_GENERAL_5 = "image_general_5"
    const val IMAGE_GENERAL_6 = "image_general_6"

    const val LOGO_ADD = "logo_add"
    const val LOGO_REPLACE = "logo_replace"
    const val LOGO_COLOUR = "logo_colour"
    const val LOGO_STROKE = "logo_stroke"
    const val LOGO_PRIMARY_COLOUR = "logo_primary_colour"
    const val LOGO_SECONDARY_COLOUR = "logo_secondary_colour"
    const val LOGO_BLACK_COLOUR = "logo_black_colour"
    const val LOGO_WHITE_COLOUR = "logo_white_colour"
    const val LOGO_ICON_PRIMARY_COLOUR = "logo_icon_primary_colour"
    const val LOGO_ICON_SECONDARY_COLOUR = "logo_icon_secondary_colour"
    const val LOGO_ICON_BLACK_COLOUR = "logo_icon_black_colour"
    const val LOGO_ICON_WHITE_COLOUR = "logo_icon_white_colour"

    /**
     * Four ordinal slots, primary to quaternary, plus black and white for colours. The font names
     * use the same four ordinals but have no black or white.
     */
    const val COLOUR_PRIMARY = "colour_primary"
    const val COLOUR_SECONDARY = "colour_secondary"
    const val COLOUR_TERTIARY = "colour_tertiary"
    const val COLOUR_QUATERNARY = "colour_quaternary"
    const val COLOUR_BLACK = "colour_black"
    const val COLOUR_WHITE = "colour_white"
    const val FONT_PRIMARY = "font_primary"
    const val FONT_SECONDARY = "font_secondary"
    const val FONT_TERTIARY = "font_tertiary"
    const val FONT_QUATERNARY = "font_quaternary"

    const val QRCODE_ADD = "qrcode_add"

    const val VECTOR_ADD = "vector_add"
    const val VECTOR_COLOUR = "vector_colour"
    const val VECTOR_STROKE = "vector_stroke"

    const val ICON_ADD = "icon_add"
    const val ICON_COLOUR = "icon_colour"
    const val ICON_REPLACE = "icon_replace"
    const val ICON_STROKE = "icon_stroke"

    const val VIDEO_ADD = "video_add"
    const val VIDEO_REPLACE = "video_replace"
    const val VIDEO_FLAGS = "video_flags"

    const val ASSETS_VIEW = "assets_view"
    const val ASSETS_MANAGE = "assets_manage"

    const val CAMPAIGNS_MANAGE = "campaigns_manage"

    const val FUNCTION_ADD_PAGE = "function_add_page"
    const val FUNCTION_ANIMATION_FILE = "function_animation_file"
    const val FUNCTION_ARTWORK_RESIZING = "function_artwork_resizing"
    const val FUNCTION_CHANGE_PAGE_ORDER = "function_change_page_order"
    const val FUNCTION_DOWNLOAD_FILE = "function_download_file"
    const val FUNCTION_DRAW = "function_draw"
    const val FUNCTION_EDIT_ANIMATION_FILE = "function_edit_animation_file"
    const val FUNCTION_PRINT_FILE = "function_print_file"
    const val FUNCTION_REQUEST_DOWNLOAD_FILE = "function_request_download_file"
    const val FUNCTION_REQUEST_PRINT_FILE = "function_request_print_file"
    const val FUNCTION_REQUEST_SHARE_FILE = "function_request_share_file"
    const val FUNCTION_SHARE_FILE = "function_share_file"
    const val FUNCTION_USE_ASSET_BACKGROUND = "function_use_asset_background"
    const val FUNCTION_USE_ASSET_COLORS = "function_use_asset_colors"
    const val FUNCTION_USE_ASSET_FONT = "function_use_asset_font"
    const val FUNCTION_USE_ASSET_IMAGES = "function_use_asset_images"
    const val FUNCTION_USE_ASSET_LOGO = "function_use_asset_logo"
    const val FUNCTION_USE_ASSET_VECTOR = "function_use_asset_vector"
    /**
     * The constant names say LIBRARY, but their text carries the app's own name in that place.
     * Data must be matched against the text, and renaming these constants does not change it.
     */
    const val FUNCTION_USE_LIBRARY_BACKGROUND = "function_use_dorderio_background"
    const val FUNCTION_USE_LIBRARY_FONT = "function_use_dorderio_font"
    const val FUNCTION_USE_LIBRARY_IMAGES = "function_use_dorderio_images"
    const val FUNCTION_USE_LIBRARY_LOGO = "function_use_dorderio_logo"
    const val FUNCTION_USE_LIBRARY_VECTOR = "function_use_dorderio_vector"
    const val FUNCTION_USE_OWN_BACKGROUND = "function_use_own_background"
    const val FUNCTION_USE_OWN_COLORS = "function_use_own_colors"
    const val FUNCTION_USE_OWN_IMAGES = "function_use_own_images"
    const val FUNCTION_USE_OWN_LOGO = "function_use_own_logo"
    const val FUNCTION_USE_WEB_BACKGROUND = "function_use_web_background"
    const val FUNCTION_USE_WEB_IMAGES = "function_use_web_images"
    const val FUNCTION_USE_WEB_LOGO = "function_use_web_logo"
    const val FUNCTION_USE_WEB_VECTOR = "function_use_web_vector"

    /**
     * Small case numbers. CODE_CASE_3 and CODE_CASE_3_2 are both 3, so code cannot tell them apart
     * by value.
     */
    const val CODE_CASE_1 = 1
    const val CODE_CASE_2 = 2
    const val CODE_CASE_3 = 3
    const val CODE_CASE_3_2 = 3
    const val CODE_CASE_7 = 7
    @JvmField
    val CODE_CASE_8 = 8
    const val CODE_CASE_10 = 10

    /**
     * VALUE_0 to VALUE_0_4 are four Int zeros. VALUE_1 and VALUE_30 are Longs, while VALUE_200 and
     * VALUE_70000 are Ints. Kotlin does not widen between the two types, so an == between VALUE_30
     * and an Int does not compile without toLong() or toInt().
     */
    const val VALUE_0 = 0
    const val VALUE_0_2 = 0
    const val VALUE_0_3 = 0
    const val VALUE_0_4 = 0
    const val VALUE_1 = 1L
    const val VALUE_30 = 30L
    const val VALUE_200 = 200
    const val VALUE_70000 = 70000

    /**
     * Like the FUNCTION_USE_LIBRARY_* names, the text carries the app's own name where the
     * constant says LIBRARY.
     */
    const val LIBRARY_SPECIFIC_USE= "dorderio_specific_use"
    const val LIBRARY_GENERAL_USE= "dorderio_general_use"
    const val IMAGE= "image"
    const val COUNTRY_CODE= "country_code"
    const val AUTO_CREATE= "auto_create"
    const val ROLE= "role"
    const val IS_ON_TRIAL = "is_on_trial"
    /**
     * Same text as DEV_API_URL; DEV_SITE_URL matches DEV_SITE_URL_2 and DEV_AUTH_URL matches
     * DEV_AUTH_URL_2. Each pair is one address under two names, so editing one without the other
     * sends users of the two names to different hosts.
     */
    const val DEV_API_URL_2 = "https://api.dev.petalo.example/"
    const val DEV_SITE_URL = "https://dev.petalo.example/"
    const val DEV_AUTH_URL = "https://auth.dev.petalo.example/"
    /**
     * Request paths, relative and without a leading slash, for joining to base urls that end in
     * "/", such as apiUrl.
     */
    const val SUBMIT_ORDER_DOWNLOAD_PATH = "submitorder/downloadfromeditor"
    /**
     * A format string: String.format(BUSINESS_PROJECT_PATH, 12) gives "business/projects/12".
     * Where a path has two slots they are numbered %1$s and %2$s. The backslash in the source only
     * stops Kotlin from reading "$s" as a template; the string itself holds a plain "$".
     */
    const val BUSINESS_PROJECT_PATH = "business/projects/%s"
    const val BUSINESS_PROJECT_PAGES_PATH = "business/projects/%s/pages"
    /**
     * String.format(BUSINESS_PROJECT_PAGE_PATH, "12", "3") gives "business/projects/12/pages/3":
     * the first argument is the project, the second the page.
     */
    const val BUSINESS_PROJECT_PAGE_PATH = "business/projects/%1\$s/pages/%2\$s"
    const val BUSINESS_PROJECT_PAGE_VERSIONS_PATH = "business/projects/%1\$s/pages/%2\$s/versions"
    const val BUSINESS_USERS_ME_PATH = "business/users/me"
    const val BUSINESS_USERS_LOGIN_PATH = "business/users/login"
    const val BUSINESS_USERS_PATH = "business/users"
    const val BUSINESS_PRINT_ORDER_PATH = "business/print-order"
    const val BUSINESS_ADDRESS_PATH = "business/address"
    const val BUSINESS_MARKETPLACE_PROVIDERS_PATH = "business/marketplace/providers"
    /**
     * The last segment keeps its capital letter (Image, Vector, Illustration), so building it from
     * a lowercase type name gives a different path.
     */
    const val BUSINESS_MARKETPLACE_IMAGE_PATH = "business/marketplace/search/Image"
    const val BUSINESS_MARKETPLACE_VECTOR_PATH = "business/marketplace/search/Vector"
    const val BUSINESS_MARKETPLACE_ILLUSTRATION_PATH = "business/marketplace/search/Illustration"
    const val BUSINESS_PIN_THUMBNAIL_PATH = "business/pages/%s/thumbnail"
    const val BUSINESS_CHANGE_PASSWORD_PATH = "business/user/change-password"
    const val BUSINESS_CHANGE_EMAIL_PATH = "business/user/change-email"
    const val BUSINESS_EVENT_PATH = "business/event"
    const val BUSINESS_IMAGE_RESIZE_PATH = "business/image/resize"
    const val BUSINESS_DEACTIVATE_PATH = "business/user/deactivate"
    const val BUSINESS_REFRESH_TOKEN_PATH = "business/user/refresh-token"
    const val BUSINESS_EMAIL_CONFIGURATION_PATH = "business/email-configuration"
    const val BUSINESS_USER_REFERRAL_SHARE_PATH = "business/user-referral/share"
    const val BUSINESS_BATCH_PATH = "business/batch"

    const val API_SIGNUP_PATH = "api/signup"
    const val API_LOGIN_PATH = "api/login"
    const val API_SEARCH_PATH = "api/search"
    const val API_SEARCH_BACKGROUNDS_PATH = "api/search/backgrounds"
    /**
     * The query is part of the constant, so further parameters must be added with "&" rather than
     * "?".
     */
    const val API_SEARCH_CATEGORY_BACKGROUND_PATH = "api/search/category?type=background"
    const val API_SEARCH_STICKERS_PATH = "api/search/stickers"
    const val API_SEARCH_CATEGORY_STICKER_PATH = "api/search/category?type=sticker"
    const val API_SEARCH_STICKER_PATH = "api/search/sticker"
    const val API_LOOKUP_PATH = "api/lookup"
    const val API_EMAIL_SEND_VALIDATION_CODE_PATH = "api/email/send-validation-code"
    const val API_EMAIL_VALIDATE_PATH = "api/email/validate"
    const val API_PASSWORD_SEND_RESET_TOKEN_PATH = "api/password/send-reset-token"
    const val API_PASSWORD_RESET_PATH = "api/password/reset"

    /**
     * Two bare query flags follow the "?". The company id fills the %s before them, and extra
     * parameters go after an "&".
     */
    const val API_BRAND_DESIGNS_PATH = "api/brand/companies/%s/designs?pdf&empty"
    const val API_BRAND_VERSION_PATH = "api/brand/companies/%s/version"

    const val AI_TOKEN_CHECK_PATH = "ai/token/check"

    const val BRAND_COMPANIES_PATH = "brand/companies"
    const val TEAM_MEMBERSHIPS_PATH = "team/memberships"
    const val TEAM_MEMBERSHIP_PATH = "team/memberships/%s"
    const val TEAM_MEMBERSHIP_COLLABORATION_PATH = "team/memberships/%s/collaboration"
    const val BRAND_CAMPAIGNS_PATH = "brand/companies/%s/campaigns?consume"
    const val BRAND_DESIGNS_PATH = "brand/companies/%s/designs"
    const val BRAND_DESIGNS_FOLDERS_PATH = "brand/companies/%s/designs-folders"
    const val BRAND_DESIGNS_FOLDERS_CHILDREN_PATH = "brand/companies/%1\$s/designs-folders/%2\$s/children"
    const val BRAND_DESIGNS_SINGLE_PATH = "brand/designs/%s"
    /**
     * A literal "s" follows the second slot and makes the asset type plural:
     * String.format(BRAND_ASSETS_PATH, 7, "logo") gives "brand/companies/7/assets/logos". Pass the
     * singular type, or the path ends in "ss".
     */
    const val BRAND_ASSETS_PATH = "brand/companies/%1\$s/assets/%2\$ss"
    const val BRAND_CAMPAIGN_FORMATS_SIMPLE_PATH = "brand/companies/%s/formats?consume"
    const val AI_GENERATOR_TEXT_PATH = "api/ai-generator/companies/%s/text"
    const val BRAND_BACKGROUND_REMOVAL_PATH = "brand/companies/%s/background-removal"
    const val BRAND_SEARCH_PATH = "brand/companies/%s/search"
    /**
     * Like BRAND_ASSETS_PATH, it adds an "s" after the type, so "font" becomes
     * ".../library/fonts".
     */
    const val BRAND_LIBRARY_PATH = "brand/companies/%1\$s/library/%2\$ss"
    const val BRAND_DESIGN_PATH = "brand/companies/%1\$s/designs/%2\$s"
    /**
     * %2$d takes an integer. Passing the design id as a String makes String.format throw
     * IllegalFormatConversionException, whereas the %s paths accept either.
     */
    const val BRAND_DESIGN_PERMISSIONS_PATH = "brand/companies/%1\$s/designs/%2\$d/permissions"
    /**
     * Three slots: the company (%1$s, any value), then the design and the permission (%2$d and
     * %3$d, integers only).
     */
    const val BRAND_DESIGN_PERMISSION_PATH = "brand/companies/%1\$s/designs/%2\$d/permissions/%3\$d"
    const val BRAND_DESIGNS_FOLDER_RESOURCES_PATH = "brand/companies/%1\$s/designs-folders/%2\$s/resources"
    const val BRAND_DESIGNS_FOLDER_PATH = "brand/companies/%1\$s/designs-folders/%2\$s"
    const val BRAND_CAMPAIGN_FORMATS_PATH = "brand/companies/%1\$s/campaigns/%2\$s/formats?consume"
    const val BRAND_FORMAT_PATH = "brand/companies/%1\$s/formats/%2\$s"
    const val BRAND_TEMPLATES_PATH = "brand/companies/%s/templates?consume"
    const val BRAND_FORMAT_TEMPLATES_PATH = "brand/companies/%1\$s/formats/%2\$s/templates"
    const val BRAND_TEMPLATE_PATH = "brand/companies/%1\$s/templates/%2\$s"
    const val BRAND_TEMPLATE_SINGLE_PATH = "brand/templates/%s"
    const val BRAND_CAMPAIGN_PATH = "brand/companies/%1\$s/campaigns/%2\$s"
    const val BRAND_CAMPAIGN_TEMPLATES_PATH = "brand/companies/%1\$s/campaigns/%2\$s/templates"
    const val BRAND_TEMPLATE_ELEMENT_PERMISSIONS_PATH = "brand/companies/%1\$s/templates/%2\$s/elementpermissions"
    const val BRAND_TEMPLATE_PERMISSIONS_ME_PATH = "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me"
    const val BRAND_PAYMENT_PROFILES_PATH = "brand/companies/%s/paymentprofiles"
    const val BRAND_MEMBERSHIPS_PATH = "brand/companies/%s/memberships"
    const val BRAND_MEMBERSHIP_PATH = "brand/companies/%1\$s/memberships/%2\$s"
    const val BRAND_PLACEHOLDERS_ME_PATH = "brand/companies/%s/placeholders/me"
    const val BRAND_CONTENT_AUTOMATION_TEMPLATE_PATH = "brand/companies/%1\$s/content-automations/template"
    const val BRAND_CONTENT_AUTOMATION_COLLECTION_PATH = "brand/companies/%1\$s/content-automations/collection"
    const val BRAND_CONTENT_AUTOMATIONS_PATH = "brand/companies/%1\$s/content-automations"
    /**
     * BRAND_COMPANY_PATH plus a fixed query. BRAND_COMPANY_PATH and BRAND_COMPANY_PATH_2 give the
     * same result for one argument, since %1$s and %s both take the first one.
     */
    const val BRAND_COMPANY_CUSTOMISATION_PATH = "brand/companies/%1\$s?customisation=true"
    const val BRAND_COMPANY_PATH = "brand/companies/%1\$s"
    const val BRAND_REQUEST_PAYMENT_PATH = "brand/companies/%s/request-payment"
    const val BRAND_COMPANY_PATH_2 = "brand/companies/%s"
    const val BRAND_AI_PATH = "brand/companies/%s/ai"

    const val UPLOAD_PATH = "upload"
    const val UPLOAD_SUCCESS_PATH = "upload/success"
    const val UPLOAD_SUCCESS_ASYNC_PATH = "upload/successasync"

    /**
     * Paths ending in "/" here, such as LEGACY_DELETE_PATH, FRIENDS_REMOVE_PATH and
     * FOLLOWING_LOAD_MORE_PATH, have no format slot. A value is appended directly after the slash.
     */
    const val LEGACY_CHECK_NOTIFICATIONS_PATH = "inkive/checknotifications"
    const val LEGACY_APPROVE_PATH = "inkive/approveinkive"
    const val LEGACY_NOTIFIED_VIEWED_PATH = "inkive/notifedviewed"
    const val LEGACY_DELETE_PATH = "inkive/delete/"
    const val LOAD_PHOTOS_LEGACY_PATH = "load/photos/inkive"

    const val FRIENDS_UNSET_INKED_SELF_PATH = "friends/unsetinkedself"
    const val FRIENDS_ADD_PATH = "friends/add"
    const val FRIENDS_REMOVE_PATH = "friends/remove/"
    const val FRIENDS_AUTHORISE_PATH = "friends/authorisea"
    const val FOLLOWING_LOAD_MORE_PATH = "following/loadmore/"
    const val EXPLORE_LOAD_MORE_MODIFIED_PATH = "explore/loadmore/modified/"
    const val APP_NOTIFICATION_PATH = "app/notification/"
    const val MANAGE_PDF_SEND_VALIDATION_EMAIL_PATH = "managepdf/sendvalidationemail"
    const val RESET_PASSWORD_PATH = "resetpassword"
    const val GENERATE_LINK_PATH = "generatelink"
    /**
     * Ends in "/" while its siblings such as SCHEDULE_POST_EDIT_PATH do not, so anything appended
     * to this one needs no extra separator.
     */
    const val SCHEDULE_POST_PATH = "schedulepost/"
    const val SCHEDULE_POST_EDIT_PATH = "schedulepost/editpost"
    const val SCHEDULE_POST_DELETE_PATH = "schedulepost/deletepost"
    const val SCHEDULE_POST_GET_POSTS_PATH = "schedulepost/getposts"
    const val SCHEDULE_POST_FETCH_SOCIAL_DATA_PATH = "schedulepost/fetchsocialdata/"
    const val POST_SCHEDULED_POST_NOW_PATH = "postscheduled/postnow"
    const val LOAD_AUTH_INSTAGRAM_PATH = "load/api/auth/instagram"
    const val PLACEHOLDER_FILL_SKELETON_PATH = "placeholder/fillskeleton/microapps"
    const val ANIMATIONS_PATH = "animations/animations"
    const val WEBFONTS_PATH = "webfonts/v1/webfonts"
    const val AFFILIATION_ONBOARDING_ACTIONS_PATH = "affiliation/fundingsource/onboardingactions"
    const val AFFILIATION_FUNDING_PATH = "affiliation/funding"
    const val AFFILIATION_EXPENSE_PATH = "affiliation/expense"

    const val LOGIN_SSO_PATH = "login/sso"
    /**
     * BUSINESS_USERS_LOGIN_PATH with a fixed query flag; both reach the same path.
     */
    const val BUSINESS_LOGIN_REACTIVATE_PATH = "business/users/login?reactivate_account=true"

    /**
     * Asset folders on the static host and on the Amazon S3 path-style host; s3Url returns the S3
     * one.
     */
    const val JSON_STATIC_ASSETS_URL = "https://static.artisano.example/assets/"
    const val S3_ASSETS_URL = "https://s3.amazonaws.com/assets.artisano.example/assets/"

    const val GOOGLE_APIS_URL = "https://www.googleapis.com/"
    const val INSTAGRAM_API_URL = "https://api.instagram.com/v1/"
    const val PINTEREST_API_URL = "https://api.pinterest.com/v1/"
    /**
     * Fixed hosts per environment and brand. API_URL, SITE_URL and PORTAL_URL serve production on
     * the main hosts, and the MAKE_*, BUILD_* and QA_* ones serve dev, staging and QA. The ALT_*
     * and *BUSINESS_API_URL ones belong to the other host family. apiUrl, webUrl, portalUrl and
     * the other getters pick among them.
     */
    const val API_URL = "https://api.artisano.example/"
    const val SITE_URL = "https://artisano.example/"
    const val PORTAL_URL = "https://markly.example/"
    const val ALT_SITE_URL = "https://petalo.example/"
    const val ALT_AUTH_URL = "https://auth.petalo.example/"
    const val ALT_API_URL = "https://api.petalo.example/"
    const val BUSINESS_API_URL = "https://business-api.petalo.example/"
    const val ALT_AI_URL = "https://ai.petalo.example/"
    const val MAKE_API_URL = "https://api.makeartisano.example/"
    const val MAKE_SITE_URL = "https://makeartisano.example/"
    const val MAKE_PORTAL_URL = "https://makemarkly.example/"
    const val DEV_BUSINESS_API_URL = "https://business-api.dev.petalo.example/"
    const val DEV_AI_URL = "https://ai.dev.petalo.example/"
    const val BUILD_API_URL = "https://api.buildartisano.example/"
    const val BUILD_SITE_URL = "https://buildartisano.example/"
    const val BUILD_PORTAL_URL = "https://buildmarkly.example/"
    const val ALT_BUILD_SITE_URL = "https://build.petalo.example/"
    const val BUILD_AUTH_URL = "https://auth.build.petalo.example/"
    const val ALT_BUILD_API_URL = "https://api.build.petalo.example/"
    const val BUILD_BUSINESS_API_URL = "https://business-api.build.petalo.example/"
    const val BUILD_AI_URL = "https://ai.build.petalo.example/"
    const val QA_API_URL = "https://api.qaartisano.example/"
    const val QA_SITE_URL = "https://qaartisano.example/"
    const val QA_PORTAL_URL = "https://qamarkly.example/"
    const val DEV_SITE_URL_2 = "https://dev.petalo.example/"
    const val DEV_AUTH_URL_2 = "https://auth.dev.petalo.example/"
    const val DEV_BUSINESS_API_URL_2 = "https://business-api.dev.petalo.example/"
    const val DEV_AI_URL_2 = "https://ai.dev.petalo.example/"
    /**
     * gilesUrl uses this for prod and staging, GILES_TEST_APP_URL for testing or qc, and
     * PARSER_TESTING_GILES_URL for the dev case.
     */
    const val GILES_URL = "https://api.pictora.example/giles/"
    const val GILES_TEST_URL = "https://gilestest.markly.example/giles/"
    const val GILES_TEST_APP_URL = "https://gilestest.artisanoapp.example/giles/"
    const val PARSER_TESTING_GILES_URL = "https://parsertesting.artisanoapp.example/giles/"
    const val SHORT_LINK_URL = "https://petalo-me.example/"

    /**
     * Path segments with a slash at both ends, placed between two parts of an image address;
     * joined to a part that already ends in "/", they leave "//". PATH_ORIGINAL_2 has the same
     * text as PATH_ORIGINAL.
     */
    const val PATH_344 = "/344/"
    const val PATH_877 = "/877/"
    const val PATH_1754 = "/1754/"
    const val PATH_ORIGINAL = "/original/"
    const val PATH_LARGE_WEB = "/largeweb/"
    const val PATH_WEB = "/web/"
    const val PATH_TAB = "/tab/"
    const val PATH_MOBILE = "/mobile/"
    const val PATH_THUMB = "/thumb/"
    const val PATH_BIG_THUMB = "/bigthumb/"
    const val PATH_SMALL_THUMB = "/smallthumb/"
    const val PATH_SMALL_WEB = "/smallweb/"
    const val PATH_SMALL_TAB = "/smalltab/"
    const val PATH_SMALL_MOBILE = "/smallmobile/"
    /**
     * Not the same as PATH_344: this is "/344x344/", that one is "/344/".
     */
    const val PATH_344X344 = "/344x344/"
    const val PATH_ORIGINAL_2 = "/original/"
    const val PATH_42X42 = "/42x42/"
    const val PROFILE_PATH = "profile/"

    const val PAYMENT_PROFILES_ME_PATH = "payment/profiles/me"
    const val PAYMENT_SUBSCRIPTION_PATH = "payment/subscription"
    const val PAYMENT_PRICES_PLANS_PATH = "payment/prices/plans/%s"
    const val PAYMENT_PRICES_PRODUCTS_PATH = "payment/prices/products"
    const val PAYMENT_STRIPE_CUSTOMER_INFO_PATH = "payment/gateway/stripe/%s/customer/info"
    const val PAYMENT_STRIPE_SETUP_INTENT_PATH = "payment/gateway/stripe/%s/setup-intent"
    const val PAYMENT_STRIPE_PROCESS_PATH = "payment/gateway/stripe/process"
    /**
     * The query is fixed in the constant: String.format(PAYMENT_STRIPE_COUPONS_PATH, "ABC") gives
     * "payment/gateway/stripe/print/coupons/ABC?only_coupons=true". The code is inserted exactly
     * as given, so one containing "/" or "?" changes the path.
     */
    const val PAYMENT_STRIPE_COUPONS_PATH = "payment/gateway/stripe/print/coupons/%s?only_coupons=true"
    const val PAYMENT_GOOGLE_WALLET_PROCESS_PATH = "payment/gateway/google-wallet/process"
    const val CARDS = "cards"
    const val CARDS_ID_PATH = "cards/%s"
    const val SLUGS_PATH = "slugs/%s"
    /**
     * String.format inserts the term without encoding it; "red car" would leave a raw space after
     * "q=". The term must already be URL-encoded when it is passed in.
     */
    const val SEARCH_QUERY_PATH = "search?q=%s"
    const val GRID_FETCH_PATH = "grid/fetch"
    const val CHECK_FONTS_PATH = "checkfonts"
    const val ADD_SERVER_FONTS_PATH = "addserverfonts"
    const val SHOW_AI = "showAi"

    /**
     * Command names, matched by their text, so a sender and its receiver must use the same
     * constant.
     */
    const val CMD_DELETE_PROJECT = "cmdDeleteProject"
    const val CMD_UPDATE_PROJECTS = "cmdUpdateProjects"
    const val CMD_FORMAT_SELECTED = "cmdFormatSelected"
    const val CMD_FILES_SELECTED = "cmdFilesSelected"
    const val CMD_FILE_SELECTED = "cmdFileSelected"
    const val CMD_FILE_UPLOADED = "cmdFileUploaded"
    const val CMD_FILE_UPLOAD_PROGRESS = "cmdFileUploadProgress"
    const val CMD_FILE_UPLOAD_FAIL = "cmdFileUploadFail"
    const val CMD_MERGE_PDF = "cmdMergePdf"
    const val CMD_MERGING_PDF = "cmdMergingPdf"
    const val CMD_PRINT_PDF_DOWNLOAD_PROGRESS = "cmdPrintPdfDownloadProgress"
    const val CMD_FONT_SELECTED = "cmdFontSelected"
    const val CMD_ADD_VIDEO_PART = "cmdAddVideoPart"
    const val CMD_DELETE_VIDEO_PART = "cmdDeleteVideoPart"
    const val CMD_SPLIT_PDF = "cmdSplitPdf"
    const val CMD_TRANSITION_SELECTED = "cmdTransitionSelected"
    const val CMD_PAGE_SELECTED = "cmdPageSelected"
    const val CMD_RESET_PASSWORD = "cmdResetPassword"
    const val CMD_CONTINUE_WITH_EMAIL = "cmdContinueWithEmail"
    const val CMD_UPDATE_PAGE_PROPERTIES = "cmdUpdatePageProperties"
    const val CMD_UNIT_FILTER_SELECTED = "cmdUnitFilterSelected"
    const val CMD_SHOW_COLORS = "cmdShowColors"
    const val CMD_PHOTO_UPLOADED = "cmdPhotoUploaded"
    const val CMD_PHOTO_PICKED = "cmdPhotoPicked"
    const val CMD_SHOWCASE_BUSINESS = "cmdShowcaseBusiness"
    const val CMD_WEB_VIEW_LOADED = "cmdWebViewLoaded"
    const val CMD_RESTRICTED_TEMPLATE_LOADED = "cmdRestrictedTemplateLoaded"
    const val CMD_RESTRICTIONS_LOADED = "cmdRestrictionsLoaded"
    const val CMD_COMPANY_LOGO_SELECTED = "cmdCompanyLogoSelected"

    /**
     * Profile and company field names in snake_case. EMAIL and EMAIL_2 have the same text, as do
     * LANGUAGE_CODE and LANGUAGE_CODE_2, so either name of a pair reads the same entry.
     */
    const val COMPANY_NAME = "company_name"
    const val COMPANY_STATUS = "company_status"
    const val COMPANY_WEBSITE = "company_website"
    const val COMPANY_PHONE_NUMBER = "company_phone_number"
    const val COMPANY_YOUTUBE = "company_youtube"
    const val COMPANY_INDUSTRY = "company_industry"
    const val COMPANY_SIZE = "company_size"
    const val COMPANY_EMAIL = "company_email"
    const val PROFILE_PICTURE = "profile_picture"
    const val USER_ID = "user_id"
    const val EMAIL = "email"
    const val EMAIL_2 = "email"
    const val EMAIL_TOKEN = "email_token"
    const val WEBSITE = "website"
    const val PHONE = "phone"
    const val MOBILE = "mobile"
    const val USERNAME = "username"
    const val PASSWORD = "password"
    const val FULL_NAME = "full_name"
    const val FIRST_NAME = "first_name"
    const val MIDDLE_NAME = "middle_name"
    const val LAST_NAME = "last_name"
    const val OCCUPATION = "occupation"
    const val LOCALE = "locale"
    const val USER_TOKEN = "user_token"
    const val AUTH_ID = "auth_id"
    const val FIRST_AUTH = "first_auth"
    const val USER_EMAIL = "user_email"
    const val BIO = "bio"
    const val STREET = "street"
    const val MEMBER_ID = "member_id"
    const val MEMBER_PERMISSIONS = "member_permissions"
    const val IS_ADMIN = "is_admin"
    const val PAPER_MEASURE_UNIT = "paper_measure_unit"
    const val SLOGAN_SHORT = "slogan_short"
    const val SLOGAN_MEDIUM = "slogan_medium"
    const val SLOGAN_LONG = "slogan_long"
    const val USER_HASH = "user_hash"
    const val LANGUAGE_CODE_2 = "language_code"
    const val COUNTRY_ID = "country_id"
    const val FIRST_RUN = "first_run"
    const val OFFLINE_MODE = "offline_mode"
    const val UPGRADE = "upgrade"
    const val UPGRADE_SCROLLABLE = "upgradeScrollable"
    const val CREDITS = "credits"
    const val ENVIRONMENT_VARIANT = "fluer_environment"
    const val USER_PROFILE_KEY_USER_ID_IN_COMPANY = "userProfileKeyUserIdInCompany"
    const val USER_PROFILE_KEY_HASHED_PASSWORD = "userProfileKeyHashedPassword"
    const val USER_PROFILE_KEY_FACEBOOK_TOKEN = "userProfileKeyFacebookToken"
    const val USER_PROFILE_KEY_GOOGLE_TOKEN = "userProfileKeyGoogleToken"

    const val CMD_SCROLL_TO_CURRENT_FONT = "cmdScrollToCurrentFont"
    const val CMD_FONT_LANGUAGE_SELECTED = "cmdFontLanguageSelected"
    const val CMD_SHOW_FACEBOOK_SIGN_IN = "cmdShowFacebookSignIn"
    const val CMD_LOAD_FACEBOOK_ALBUMS = "cmdLoadFacebookAlbums"
    const val CMD_LOAD_FACEBOOK_ALBUM = "cmdLoadFacebookAlbum"
    const val CMD_NEW_SEARCH_STRING = "cmdNewSearchString"
    const val CMD_SET_NEXT_ENABLED = "cmdSetNextEnabled"
    const val CMD_CHECK_PROOF = "cmdCheckProof"
    const val CMD_COLOR_SELECTED = "cmdColorSelected"
    const val CMD_SHOW_SEARCH_OPTIONS = "cmdShowSearchOptions"
    const val CMD_SHOW_PAGE_ORDER = "cmdShowPageOrder"
    const val CMD_ADD_VIDEO = "cmdAddVideo"
    const val CMD_NOTIFY_PROJECTS_CHANGED = "cmdNotifyProjectsChanged"
    const val CMD_NOTIFY_OWNED_TEMPLATES_CHANGED = "cmdNotifyOwnedTemplatesChanged"
    const val CMD_NOTIFY_OWNED_LICENSES_CHANGED = "cmdNotifyOwnedLicensesChanged"
    const val CMD_NOTIFY_PAYMENT_PROGRESS = "cmdNotifyPaymentProgress"
    const val CMD_NOTIFY_SUBSCRIPTIONS_CHANGED = "cmdNotifySubscriptionsChanged"
    const val CMD_NOTIFY_PROFILE_CHANGED = "cmdNotifyProfileChanged"
    const val CMD_NOTIFY_FORMATS_CHANGED = "cmdNotifyFormatsChanged"
    const val CMD_NOTIFY_NATIVE_ADS_INITIALIZED = "cmdNotifyNativeAdsInitialized"
    const val CMD_UPDATE_PROJECT_FOLDERS = "cmdUpdateProjectFolders"
    const val CMD_LOADED_PROJECT_FOLDERS = "cmdLoadedProjectFolders"
    const val CMD_PROJECT_FOLDERS_EMPTY_CHANGED = "cmdProjectFoldersEmptyChanged"
    const val CMD_SHOW_PROJECT_FOLDERS = "cmdShowProjectFolders"
    const val CMD_SHOW_PARENT_PROJECT_FOLDER = "cmdShowParentProjectFolder"

    const val CMD_REFRESH_PROJECTS = "cmdRefreshProjects"
    const val CMD_SHOW_BRAND_KIT_FOLDERS = "cmdShowBrandKitFolders"
    const val CMD_REFRESH_BRAND_KIT_FOLDERS = "cmdRefreshBrandKitFolders"
    const val CMD_REFRESH_PROJECT_FOLDERS = "cmdRefreshProjectFolders"
    const val CMD_UPDATE_PROJECT = "cmdUpdateProject"
    const val CMD_ADD_FOLDER = "cmdAddFolder"

    const val CMD_ON_THE_FLY_JPEG_IS_NOW_THERE = "cmdOnTheFlyJpegIsNowThere"
    const val CMD_NEW_NOTIFICATIONS = "cmdNewNotifications"
    const val CMD_MOVE_TO_VIDEO_SEGMENT = "cmdMoveToVideoSegment"
    const val CMD_CHANGE_VIDEO_ORDER = "cmdChangeVideoOrder"
    const val CMD_UPDATE_PROJECT_IN_PAGE_ORDER = "cmdUpdateProjectInPageOrder"
    const val CMD_UPDATE_PROJECT_PAGE = "cmdUpdateProjectPage"
    const val CMD_UPDATE_PROJECT_IN_EDITOR = "cmdUpdateProjectInEditor"
    const val CMD_UPDATE_CURRENT_PAGE = "cmdUpdateCurrentPage"
    const val CMD_UPDATE_VIDEO_PART = "cmdUpdateVideoPart"
    const val CMD_SEEK_TO_SEGMENT_ON_ADD = "cmdSeekToSegmentOnAdd"
    const val CMD_UPDATE_VIDEO_PART_IN_VIDEO_ORDER = "cmdUpdateVideoPartInVideoOrder"
    const val CMD_SELECT_VIDEO_PART_IN_VIDEO_ORDER = "cmdSelectVideoPartInVideoOrder"
    const val CMD_VIDEO_PART_REVERSED = "cmdVideoPartReversed"
    const val CMD_UPDATE_VIDEO_PROJECT = "cmdUpdateVideoProject"
    const val CMD_ADD_VIDEO_PROJECT = "cmdAddVideoProject"
    const val CMD_DELETE_VIDEO_PROJECT = "cmdDeleteVideoProject"
    const val CMD_HIDE_PAGE_ORDER_PROGRESS = "cmdHidePageOrderProgress"
    const val CMD_SEARCH_EXPANDED = "cmdSearchExpanded"
    const val CMD_SEARCH_COLLAPSED = "cmdSearchCollapsed"
    const val CMD_IMAGES_CACHE_UPDATED = "cmdImagesCacheUpdated"
    const val CMD_ELEMENTS_CACHE_UPDATED = "cmdElementsCacheUpdated"
    const val CMD_BRAND_KIT_ITEMS_UPDATED = "cmdBrandKitItemsUpdated"
    const val CMD_BRAND_KIT_PALETTE_UPDATED = "cmdBrandKitPaletteUpdated"
    const val CMD_UPDATE_PARENT_ID_OF_ELEMENT = "cmdUpdateParentIdOfElement"
    const val CMD_PHOTO_UPLOAD_PROGRESS_UPDATE = "cmdPhotoUploadProgressUpdate"
    const val CMD_PHOTO_UPLOAD_CANCEL = "cmdPhotoUploadCancel"
    const val CMD_PHOTO_UPLOAD_CANCELLED = "cmdPhotoUploadCancelled"
    const val CMD_SHOW_PDF_IMPORT_OPTIONS = "cmdShowPdfImportOptions"
    const val CMD_SHOW_CONVERT_SCREEN = "cmdShowConvertScreen"
    const val CMD_PDF_IMPORT_PROGRESS = "cmdPdfImportProgress"
    const val CMD_PDF_IMPORT_SUCCESS = "cmdPdfImportSuccess"
    const val CMD_PDF_IMPORT_FAIL = "cmdPdfImportFail"
    const val CMD_PDF_CONVERT_PROGRESS = "cmdPdfConvertProgress"
    const val CMD_PDF_CONVERT_SUCCESS = "cmdPdfConvertSuccess"
    const val CMD_PDF_CONVERT_FAIL = "cmdPdfConvertFail"
    const val CMD_PDF_MERGE_PROGRESS = "cmdPdfMergeProgress"
    const val CMD_PDF_MERGE_SUCCESS = "cmdPdfMergeSuccess"
    const val CMD_PDF_MERGE_FAIL = "cmdPdfMergeFail"
    const val CMD_EXPORT_PROGRESS = "cmdExportProgress"
    const val CMD_EXPORT_SUCCESS = "cmdExportSuccess"
    const val CMD_EXPORT_FAIL = "cmdExportFail"
    const val CMD_REQUEST_SELECTED_ELEMENTS = "cmdRequestSelectedElements"
    const val CMD_REQUEST_SHAPES = "cmdRequestShapes"
    const val CMD_PROCESS_SHAPES = "cmdProcessShapes"
    const val CMD_REQUEST_SHAPE_CATEGORIES = "cmdRequestShapeCategories"
    const val CMD_GOT_SHAPE_CATEGORIES = "cmdGotShapeCategories"
    const val CMD_REQUEST_OPENED_PDF = "cmdRequestOpenedPdf"
    const val CMD_GOT_OPENED_PDF = "cmdGotOpenedPdf"
    const val CMD_COLOR_VALUE_EDITED = "cmdColorValueEdited"
    const val CMD_ELEMENT_SELECTED = "cmdElementSelected"
    const val CMD_AI_TEXT_REQUESTED = "cmdAiTextRequested"
    const val CMD_AI_IMAGE_REQUESTED = "cmdAiImageRequested"
    const val CMD_AI_GENERATING = "cmdAiGenerating"
    const val CMD_AI_GENERATED = "cmdAiGenerated"
    const val CMD_AI_LOGO_MANUAL_UPDATE = "cmdAiLogoManualUpdate"
    const val CMD_AI_LOGO_HIDDEN = "cmdAiLogoHidden"
    const val CMD_AI_IMAGE_HIDDEN = "cmdAiImageHidden"
    const val CMD_ELEMENT_ACTION_SELECTED = "cmdElementActionSelected"
    const val CMD_EXECUTE_ELEMENT_ACTION = "cmdExecuteElementAction"
    const val CMD_SHOW_ELEMENT_ACTIONS = "cmdShowElementActions"
    const val CMD_EDITOR_ELEMENT_UPDATED = "cmdEditorElementUpdated"
    const val CMD_EDITOR_ELEMENTS_SELECTED = "cmdEditorElementsSelected"
    const val CMD_BRAND_KIT_ELEMENT_SELECTED = "cmdBrandKitElementSelected"
    const val CMD_PROJECT_FOLDER_SELECTED = "cmdProjectFolderSelected"
    const val CMD_PAGES_SELECTED = "cmdPagesSelected"
    const val CMD_PAGES_SELECTION_CANCELLED = "cmdPagesSelectionCancelled"
    const val CMD_SEARCH_TYPE_SELECTED = "cmdSearchTypeSelected"
    const val CMD_MLS_RESULT_SELECTED = "cmdMlsResultSelected"
    const val CMD_MEDIA_REQUESTED = "cmdMediaRequested"
    const val CMD_MEDIA_CLEARED = "cmdMediaCleared"
    const val CMD_MEDIA_SELECTED = "cmdMediaSelected"
    const val CMD_MEDIA_LIST_SELECTED = "cmdMediaListSelected"
    const val CMD_FILE_DOWNLOADED = "cmdFileDownloaded"
    const val CMD_FILE_DOWNLOAD_FAIL = "cmdFileDownloadFail"
    const val CMD_FILE_DOWNLOAD_PROGRESS = "cmdFileDownloadProgress"
    const val CMD_PRINT_PDF_DOWNLOAD_FAIL = "cmdPrintPdfDownloadFail"
    const val CMD_PRINT_PDF_DOWNLOADED = "cmdPrintPdfDownloaded"
    const val CMD_ADD_CUSTOM_FORMAT = "cmdAddCustomFormat"
    const val CMD_EDITOR_PAGE_MOVED = "cmdEditorPageMoved"
    const val CMD_TEXT_SIZE_CHANGED = "cmdTextSizeChanged"
    const val CMD_TEXT_SIZE_SCALE_CHANGED = "cmdTextSizeScaleChanged"
    const val CMD_OPACITY_CHANGED = "cmdOpacityChanged"
    const val CMD_NOTIFY_CREDIT_CHANGED = "cmdNotifyCreditChanged"
    const val CMD_NOTIFY_COMPANIES_CHANGED = "cmdNotifyCompaniesChanged"
    const val CMD_NOTIFY_SHARED_LOVE = "cmdNotifySharedLove"
    const val CMD_NOTIFY_PRO_UNLOCKED = "cmdNotifyProUnlocked"
    const val CMD_NOTIFY_PAYMENT_SUCCESSFUL = "cmdNotifyPaymentSuccessful"
    const val CMD_NOTIFY_EDITOR_SAVE_SERVICE = "cmdNotifyEditorSaveService"
    const val CMD_NOTIFY_EDITOR_SAVE_SERVICE_ACTIVE = "cmdNotifyEditorSaveServiceActive"
    const val CMD_TEXT_CHANGED = "cmdTextChanged"
    const val CMD_LANGUAGE_SELECTED = "cmdLanguageSelected"
    const val CMD_COUNTRY_SELECTED = "cmdCountrySelected"
    const val CMD_ADDRESS_SELECTED = "cmdAddressSelected"
    const val CMD_CATEGORY_SELECTED = "cmdCategorySelected"
    const val CMD_BOARD_SELECTED = "cmdBoardSelected"
    const val CMD_UPDATE_UNDO_REDO = "cmdUpdateUndoRedo"
    const val CMD_UNDO = "cmdUndo"
    const val CMD_REDO = "cmdRedo"
    const val CMD_REQUEST_COLORS = "cmdRequestColors"
    const val CMD_REQUEST_LAYERS = "cmdRequestLayers"
    const val CMD_SHOW_LAYERS = "cmdShowLayers"
    const val CMD_HIDE_LAYERS = "cmdHideLayers"
    const val CMD_ADD_LAYERS = "cmdAddLayers"
    const val CMD_RELOAD_LAYER = "cmdReloadLayer"
    const val CMD_REQUEST_THUMBNAIL = "cmdRequestThumbnail"
    const val CMD_SHOW_THUMBNAIL = "cmdShowThumbnail"
    const val CMD_SELECT_ELEMENTS = "cmdSelectElements"
    const val CMD_EDIT_ELEMENT = "cmdEditElement"
    const val CMD_DELETE_ELEMENT = "cmdDeleteElement"
    const val CMD_DELAYED_DELETE_ELEMENT = "cmdDelayedDeleteElement"
    const val CMD_DELETED_ELEMENT = "cmdDeletedElement"
    const val CMD_APPLY_VERSION = "cmdApplyVersion"
    const val CMD_EDITOR_RUN_JS = "cmdEditorRunJs"
    const val CMD_EDITOR_CLEAR_CACHE = "cmdEditorClearCache"
    const val CMD_EDITOR_CLOSE_AND_GO = "cmdEditorCloseAndGo"
    const val CMD_EDITOR_CHECK_ALIVE = "cmdEditorCheckAlive"
    const val CMD_DESTROY_EDITOR = "cmdDestroyEditor"
    const val CMD_CLOSE_MAIN_ACTIVITY = "cmdCloseMainActivity"
    const val CMD_CLOSE_SIGN_IN_ACTIVITIES = "cmdCloseSignInActivities"
    const val CMD_BLOCK_PULL_OUT_PICKER = "cmdBlockPullOutPicker"
    const val CMD_EXPAND_PULL_OUT_PICKER = "cmdExpandPullOutPicker"
    const val CMD_PULL_OUT_PICKER_EXPANDED_CHANGED = "cmdPullOutPickerExpandedChanged"
    const val CMD_SHOW_FONT_PICKER = "cmdShowFontPicker"
    const val CMD_SHOW_BOTTOM_NAVIGATION = "cmdShowBottomNavigation"
    const val CMD_HIDE_BOTTOM_NAVIGATION = "cmdHideBottomNavigation"
    const val CMD_SHOW_FAB = "cmdShowFab"
    const val CMD_HIDE_FAB = "cmdHideFab"
    const val CMD_HOME_SCREEN_NOW_VISIBLE = "cmdHomeScreenNowVisible"
    const val CMD_CLICKED_VIEWER_PAGE = "cmdClickedViewerPage"
    const val CMD_REQUEST_ENABLED_FORMATS_COUNT = "cmdRequestEnabledFormatsCount"
    const val CMD_PROVIDE_ENABLED_FORMATS_COUNT = "cmdProvideEnabledFormatsCount"
    const val CMD_COMMIT_FORMAT_CONFIGURATION = "cmdCommitFormatConfiguration"
    const val CMD_COMMITTED_FORMAT_CONFIGURATION = "cmdCommittedFormatConfiguration"
    const val CMD_SHARE_LOVE_CANCELLED = "cmdShareLoveCancelled"
    const val CMD_EMAIL_VALIDATED = "cmdEmailValidated"
    const val CMD_EXPORT = "cmdExport"
    const val CMD_SOCIAL_TARGETS_ADDED_OR_UPDATED = "cmdSocialTargetsAddedOrUpdated"
    const val CMD_SCHEDULED_TIME_ADDED = "cmdScheduledTimeAdded"
    const val CMD_SCHEDULED_TIME_EDITED = "cmdScheduledTimeEdited"
    const val CMD_SCHEDULED_TIME_REMOVED = "cmdScheduledTimeRemoved"
    const val CMD_SCHEDULER_ON_ACTIVITY_RESULT = "cmdSchedulerOnActivityResult"
    const val CMD_PICKER_ON_ACTIVITY_RESULT = "cmdPickerOnActivityResult"
    const val CMD_POST_SCHEDULED = "cmdPostScheduled"
    const val CMD_POST_DELETED = "cmdPostDeleted"
    const val CMD_O_AUTH2_AUTHORIZED = "cmdOAuth2Authorized"
    const val CMD_REGISTER_PUSH_SUBSCRIPTION = "cmdRegisterPushSubscription"
    const val CMD_CANCEL_PUSH_REGISTRATION = "cmdCancelPushRegistration"
    const val CMD_EXECUTE_ACTION = "cmdExecuteAction"
    const val CMD_FAB_PRESSED = "cmdFabPressed"
    const val CMD_SUBMIT = "cmdSubmit"
    const val CMD_FOUND_LAYER_MATCH = "cmdFoundLayerMatch"
    const val CMD_ADD_COLOR_TO_BRAND_KIT = "cmdAddColorToBrandKit"
    const val CMD_SILENT_UPDATE = "cmdSilentUpdate"
    const val CMD_RELEASE_STALE_PLAYERS = "cmdReleaseStalePlayers"
    const val CMD_REMOVE_FROM_CART = "cmdRemoveFromCart"
    const val CMD_SET_PULL_OUT_PICKER_HEIGHT = "cmdSetPullOutPickerHeight"
    const val CMD_HIDE_PULL_OUT_PICKER = "cmdHidePullOutPicker"
    const val CMD_SHOW_ANIMATION = "cmdShowAnimation"
    const val CMD_SHOW_TEMPLATE_OPTIONS = "cmdShowTemplateOptions"
    const val CMD_START_TEMPLATE_AUTOMATION_ACTIVITY = "cmdStartTemplateAutomationActivity"
    const val CMD_SHOW_TEMPLATE_AUTOMATION_INTRO = "cmdShowTemplateAutomationIntro"
    const val CMD_AUTOMATION_PROGRESS = "cmdAutomationProgress"
    const val CMD_AUTOMATION_SUCCESS = "cmdAutomationSuccess"
    const val CMD_OPEN_TEMPLATE_EDIT = "cmdOpenTemplateEdit"
    const val CMD_PUBLISH_TO_YOU_TUBE = "cmdPublishToYouTube"
    const val CMD_EDITOR_JS_BASE_URL_CHANGED = "cmdEditorJsBaseUrlChanged"
    const val CMD_TOGGLE_ADD_IMAGE_ACTION_VISIBILITY = "cmdToggleAddImageActionVisibility"
    const val CMD_OPEN_FOLDER = "cmdOpenFolder"
    const val CMD_SSO_LOGGED_IN = "cmdSsoLoggedIn"
    const val CMD_TRY_ANIMATION = "cmdTryAnimation"
    const val CMD_TRY_AI_WRITE = "cmdTryAiWrite"
    const val CMD_TRY_AI_IMAGE = "cmdTryAiImage"
    const val CMD_TRY_AI_LOGO = "cmdTryAiLogo"
    const val CMD_TRY_DIGITAL_CARD = "cmdTryDigitalCard"
    const val CMD_START_VIDEO_EDIT = "cmdStartVideoEdit"
    const val CMD_OPEN_TEMPLATE_COLLECTION_GROUP = "cmdOpenTemplateCollectionGroup"
    const val CMD_OPEN_COLLECTION = "cmdOpenCollection"
    const val CMD_START_PDF_EDIT = "cmdStartPdfEdit"
    const val CMD_SET_IMMERSIVE_MODE_SUPPORTED = "cmdSetImmersiveModeSupported"
    const val CMD_POSITION_CHECKED_CHANGED = "cmdPositionCheckedChanged"
    const val CMD_REACTED_TO_ONBOARDING_WELCOME = "cmdReactedToOnboardingWelcome"
    const val CMD_FINISHED_BUSINESS_ONBOARDING = "cmdFinishedBusinessOnboarding"

    /**
     * Preference keys. The text is what is stored, so changing a key's text, not just its constant
     * name, makes reads under the new text find nothing saved under the old one. Several constants
     * already differ from their text, such as PREFS_KEY_LAST_PORTAL_TIMEOUT,
     * PREFS_KEY_IMAGE_LIBRARY_UNLOCKED and PREFS_KEY_SENTRY_IDS.
     */
    const val PREFS_KEY_LAST_EDITED_PROJECT = "prefsKeyLastEditedProject"
    const val PREFS_KEY_LAST_EDITED_PDF_PROJECT = "prefsKeyLastEditedPdfProject"
    const val PREFS_KEY_LAST_EDITED_VIDEO_PROJECT = "prefsKeyLastEditedVideoProject"
    const val PREFS_KEY_LAST_EDITED_DESIGN_PROJECT = "prefsKeyLastEditedDesignProject"
    const val PREFS_KEY_TWITTER_SHARED = "prefsKeyTwitterShared"
    const val PREFS_KEY_TWITTER_FOLLOWING = "prefsKeyTwitterFollowing"
    const val PREFS_KEY_INSTAGRAM_SHARED = "prefsKeyInstagramShared"
    const val PREFS_KEY_INSTAGRAM_LIKED = "prefsKeyInstagramLiked"
    const val PREFS_KEY_FACEBOOK_LIKED = "prefsKeyFacebookLiked"
    const val PREFS_KEY_FACEBOOK_SHARED = "prefsKeyFacebookShared"
    const val PREFS_KEY_CREDIT_REWARD = "prefsKeyCreditReward"
    const val PREFS_KEY_SHARED_WORKSPACE_ID = "prefsKeySharedWorkspaceId"
    const val PREFS_KEY_PUSH_REGISTERED = "prefsKeyPushRegistered"
    const val PREFS_KEY_PDF_VIEWER_LAYOUT_MODE = "prefsKeyPdfViewerLayoutMode"
    const val PREFS_KEY_PDF_VIEWER_SCROLL_DIRECTION = "prefsKeyPdfViewerScrollDirection"
    const val PREFS_KEY_PDF_VIEWER_USE_STYLUS = "prefsKeyPdfViewerUseStylus"
    const val PREFS_KEY_PDF_VIEWER_KEEP_AWAKE = "prefsKeyPdfViewerKeepAwake"
    const val PREFS_KEY_ACCEPTED_PDF_TERMS = "prefsKeyAcceptedPdfTerms"
    const val PREFS_KEY_SEEN_PDF_EDITING_OPTIONS = "prefsKeySeenPdfEditingOptions"
    const val PREFS_KEY_HAS_ALL_FUTURE_PDF_FONTS_RIGHTS = "prefsKeyHasAllFuturePdfFontsRights"
    const val PREFS_KEY_PRINT_SIZES = "prefsKeyPrintSizes"
    const val PREFS_KEY_SHOW_COMPANY_ASSETS = "prefsKeyShowCompanyAssets"
    const val PREFS_KEY_SHOW_CARD_INTRO = "prefsKeyShowCardIntro"
    /**
     * Keys whose text ends in "_" are prefixes: an id is appended to make one key per item, so
     * PREFS_KEY_PROJECT_WAS_RATED_FOR + 42 gives "prefsKeyProjectWasRated_42". The constant name
     * ends in FOR, but the text does not contain it.
     */
    const val PREFS_KEY_PROJECT_WAS_RATED_FOR   = "prefsKeyProjectWasRated_"
    const val PREFS_KEY_NAME_FOR_URL = "prefsKeyNameForUrl_"
    const val PREFS_KEY_DETAILS = "prefsKeyDetails"
    const val PREFS_KEY_TRANSFER_DETAILS = "prefsKeyTransferDetails"
    const val PREFS_KEY_SCHEDULING_ENABLED_TO = "prefsKeySchedulingEnabledTo_"
    const val PREFS_KEY_ORIGINAL_PATH_FOR_PATH = "prefsKeyOriginalPathForPath_"
    const val PREFS_KEY_URL_FOR_PATH = "prefsKeyUrlForPath_"
    const val PREFS_KEY_CREDIT = "prefsKeyCredit"
    const val PREFS_KEY_CONFIG = "prefsKeyConfig"
    const val PREFS_KEY_SUBSCRIPTION_EXPIRATION = "prefsKeySubscriptionExpiration"
    const val PREFS_KEY_CANCELLED_IN_APP = "prefsKeyCancelledInApp"
    const val PREFS_KEY_DELETED_IN_APP = "prefsKeyDeletedInApp"
    const val PREFS_KEY_LIFETIME_CREDIT = "prefsKeyLifetimeCredit"
    const val PREFS_KEY_ORDER_LAST_CANCELLED_FOR = "prefsKeyOrderLastCancelledFor_"
    const val PREFS_KEY_PENDING_ORDER_IDS = "prefsKeyPendingOrderIds"
    const val PREFS_KEY_ACCOUNT_HOLD_ORDER_IDS = "prefsKeyAccountHoldOrderIds"
    const val PREFS_KEY_CANCELLED_ORDER_IDS = "prefsKeyCancelledOrderIds"
    const val PREFS_KEY_ORDER_IDS = "prefsKeyOrderIds"
    const val PREFS_KEY_FOREIGN_ORDER_IDS = "prefsKeyForeignOrderIds"
    const val PREFS_KEY_ORDER_IDS_PENDING_CANCELLATION = "prefsKeyOrderIdsPendingCancellation"
    const val PREFS_KEY_ONE_OFF_ORDER_IDS = "prefsKeyOneOffOrderIds"
    const val PREFS_KEY_INVALID_ORDER_IDS = "prefsKeyInvalidOrderIds"
    const val PREFS_KEY_PENDING_ACCOUNT_HOLD_PRODUCT = "prefsKeyPendingAccountHoldProduct"
    const val PREFS_KEY_SHUTTERSTOCK_ENABLED = "prefsKeyShutterstockEnabled"
    const val PREFS_KEY_SHUTTERSTOCK_LICENSE_URL = "prefsKeyShutterstockLicenseUrl"
    const val PREFS_KEY_SHUTTERSTOCK_LICENSE_LAST_UPDATED = "prefsKeyShutterstockLicenseLastUpdated"
    const val PREFS_KEY_TIME_ACCEPTED_SHUTTERSTOCK_LICENSE = "prefsKeyTimeAcceptedShutterstockLicense"
    const val PREFS_KEY_S3_PDF_TTL = "prefsKeyS3PdfTtl"
    /**
     * Named like the per-item prefixes, but its text has no trailing "_", so anything appended
     * runs straight on: with "7" the key becomes "prefsKeyProjectsPaginationDataFor7".
     */
    const val PREFS_KEY_PROJECTS_PAGINATION_DATA_FOR = "prefsKeyProjectsPaginationDataFor"
    const val PREFS_KEY_STATE_TOKEN_FOR = "prefsKeyStateTokenFor_"
    const val PREFS_KEY_LAST_SKIPPED_LIMITED_OFFER = "prefsKeyLastSkippedLimitedOffer"
    const val PREFS_KEY_WATTPAD_PARAMS = "prefsKeyWattpadParams"
    const val PREFS_KEY_HAS_CREATED_A_BOOK = "prefsKeyHasCreatedABook"
    const val PREFS_KEY_SEEN_RATING_DATE = "prefsKeySeenRatingDate"
    const val PREFS_KEY_EDITS_AFTER_FIRST = "prefsKeyEditsAfterFirst"
    const val PREFS_KEY_ANY_EDITS_AFTER_FIRST = "prefsKeyAnyEditsAfterFirst"
    const val PREFS_KEY_POWERED_UP = "prefsKeyPoweredUp"
    /**
     * The address that apiUrl, portalUrl and aiBackendUrl read when envOverride is on. Those
     * getters insert text after "//" and append after the end, so the stored value needs a scheme
     * with "//" and a trailing "/", as in QA_SITE_URL.
     */
    const val PREFS_KEY_ENVIRONMENT_OVERRIDE = "prefsKeyEnvironmentOverride"
    const val PREFS_KEY_O_AUTH2_REQUESTER = "prefsKeyOAuth2Requester"
    const val PREFS_KEY_PENDING_LANGUAGE_CODE = "prefsKeyPendingLanguageCode"
    const val PREFS_KEY_PENDING_COUNTRY_CODE = "prefsKeyPendingCountryCode"
    const val PREFS_KEY_INSTAGRAM_USER = "prefsKeyInstagramUser"
    const val PREFS_KEY_COMPANIES_JSON_STRING = "prefsKeyCompaniesJsonString"
    const val PREFS_KEY_ACTIVE_COMPANY = "prefsKeyActiveCompany"
    const val PREFS_KEY_COMPANY_BY_ID_FOR = "prefsKeyCompanyByIdFor_"
    const val PREFS_KEY_FORMATS_CACHE_FOR = "prefsKeyFormatsCacheFor_"
    const val PREFS_KEY_LAST_FORMATS_UPDATE_FOR = "prefsKeyLastFormatsUpdateFor_"
    const val PREFS_KEY_PROJECT_FOLDERS_CACHE_FOR = "prefsKeyProjectFoldersCacheFor_"
    const val PREFS_KEY_SHOWED_UPGRADE_TO_GUEST = "prefsKeyShowedUpgradeToGuest"
    const val PREFS_KEY_SETUP_DIALOG_ON_START = "prefsKeySetupDialogOnStart"
    const val PREFS_KEY_REQUESTED_FEATURE_FOR = "prefsKeyRequestedFeature_"
    const val PREFS_KEY_THUMB_STATE_FOR = "prefsKeyThumbStateFor_"
    const val PREFS_KEY_LAST_SHORTCUT_UPDATE_FOR = "prefsKeyLastShortcutUpdateFor_"
    const val PREFS_KEY_ADDED_SHORTCUT_FOR = "prefsKeyAddedShortcutFor_"
    const val PREFS_KEY_PROJECT_WAS_OPENED_FOR = "prefsKeyProjectWasOpened_"
    const val PREFS_KEY_AUTO_RETRY_ATTEMPT_FOR = "prefsKeyAutoRetryAttemptFor_"
    const val PREFS_KEY_VIDEO_PROJECTS = "prefsKeyVideoProjects"
    const val PREFS_KEY_VIDEO_PROJECT_FOR_ID = "prefsKeyVideoProjectForId_"
    const val PREFS_KEY_LATEST_VERSION_STORED_FOR_ID = "prefsKeyLatestVersionStoredForId_"
    const val PREFS_KEY_MEMBER_OF_WORKSPACES = "prefsKeyMemberOfWorkspaces"
    const val PREFS_KEY_SIGN_IN_SCOPE_FOR = "prefsKeySignInScopeFor_"
    const val PREFS_KEY_LAST_SEARCH_FOR = "prefsKeyLastSearchFor_"
    const val PREFS_KEY_DEFAULT_IMAGE_SEARCH_QUERIES = "prefsKeyDefaultImageSearchQueries"
    const val PREFS_KEY_DEFAULT_ELEMENT_SEARCH_QUERIES = "prefsKeyDefaultElementSearchQueries"
    const val PREFS_KEY_LAST_AI_IMAGE_STYLE = "prefsKeyLastAiImageStyle"
    const val PREFS_KEY_LAST_AI_IMAGE_QUERY = "prefsKeyLastAiImageQuery"
    const val PREFS_KEY_LAST_AI_IMAGE_SIZE = "prefsKeyLastAiImageSize"
    const val PREFS_KEY_MISC_INVITED = "prefsKeyMiscInvited"
    const val PREFS_KEY_SESSION_ID = "prefsKeySessionId"
    const val PREFS_KEY_SESSION_START = "prefsKeySessionStart"
    const val PREFS_KEY_SESSION_END = "prefsKeySessionEnd"
    const val PREFS_KEY_UPLOAD_IN_ORIGINAL = "prefsKeyUploadInOriginal"
    const val PREFS_KEY_DIGITAL_CARD_CREATED_MAP = "prefsKeyDigitalCardCreatedMap"
    const val PREFS_KEY_LAST_EXTERNAL_TIMEOUT = "prefsKeyLastExternalTimeout"
    const val PREFS_KEY_LAST_PORTAL_TIMEOUT = "prefsKeyLastWeBrandTimeout"
    const val PREFS_KEY_LAST_INTERNAL_TIMEOUT = "prefsKeyLastInternalTimeout"
    const val PREFS_KEY_LAST_CLOUD_FRONT_TIMEOUT = "prefsKeyLastCloudFrontTimeout"
    const val PREFS_KEY_LAST_S3_TIMEOUT = "prefsKeyLastS3Timeout"
    const val PREFS_KEY_EMAIL_BLACKLIST = "prefsKeyEmailBlacklist"

    const val PREFS_KEY_LAST_CREATION_CONFIG_UPDATE = "prefsKeyLastCreationConfigUpdate"
    const val PREFS_KEY_CREATION_CONFIG = "prefsKeyCreationConfig"
    const val PREFS_KEY_AUTOMATION_CACHE = "prefsKeyAutomationCache"
    const val PREFS_KEY_FLAVORS = "prefsKeyFlavors"
    const val PREFS_KEY_PDF_MODIFIED_FOR = "prefsKeyPdfModified_"
    const val PREFS_KEY_SOCIAL_TARGETS = "prefsKeySocialTargets"
    const val PREFS_KEY_VERSIONED_ENDPOINTS_CACHE_FOR = "prefsKeyVersionedEndpointsCacheFor_"
    const val PREFS_KEY_MADE_PURCHASE = "prefsKeyMadePurchase"
    const val PREFS_KEY_FREE_PDF_IMPORTS = "prefsKeyFreePdfImports"
    const val PREFS_KEY_CREDIT_PLAN = "prefsKeyCreditPlan"
    const val PREFS_KEY_OFFER_DISCOUNT = "prefsKeyOfferDiscount"
    const val PREFS_KEY_OFFERING_DISCOUNT = "prefsKeyOfferingDiscount"
    const val PREFS_KEY_BLOCK_SHOWING_DISCOUNT = "prefsKeyBlockShowingDiscount"
    const val PREFS_KEY_LIMITED_OFFER_REPEAT = "prefsKeyLimitedOfferRepeat"

    /**
     * Update-check keys, without the "prefsKey" prefix the keys around them carry.
     */
    const val KEY_FORCE_UPDATE_VERSION = "keyForceUpdateVersion"
    const val KEY_LAST_CHECKED_FOR_UPDATE = "keyLastCheckedForUpdate"
    const val KEY_LAST_RECOMMENDED_UPDATE_ALERT_TIME = "keyLastRecommendedUpdateAlertTime"
    const val KEY_LAST_AVAILABLE_UPDATE_ALERT_TIME = "keyLastAvailableUpdateAlertTime"

    const val PREFS_KEY_PSPDFKIT_KEY = "prefsKeyPspdfKitKey"
    const val PREFS_KEY_GOOGLE_FONTS = "prefsKeyGoogleFonts"
    const val PREFS_KEY_PENDING_DIGITAL_CARD = "prefsKeyPendingDigitalCard"
    const val PREFS_KEY_FONT_LANGUAGE = "prefsKeyFontLanguage"
    const val PREFS_KEY_DO_NOT_SHOW_RATING = "prefsKeyDoNotShowRating"
    const val PREFS_KEY_INSTAGRAM_SIGNED_IN = "prefsKeyInstagramSignedIn"
    const val PREFS_KEY_PRO_PLUS = "prefsKeyProPlus"
    const val PREFS_KEY_SEEN_UPGRADE_SCREEN = "prefsKeySeenUpgradeScreen"
    const val PREFS_KEY_IS_PREMIUM295 = "prefsKeyIsPremium295"
    const val PREFS_KEY_IS_BRAND_KIT_SETUP = "prefsKeyIsBrandKitSetup"
    const val PREFS_KEY_SENTRY_IDS = "prefsSentryIds"
    const val PREFS_KEY_LAST_SVG_WIDTH_FOR = "prefsKeyLastSvgWidthFor_"
    const val PREFS_KEY_ADS_LIST = "prefsKeyAdsList"
    const val PREFS_KEY_LAST_ADS_LIST_UPDATE = "prefsKeyLastAdsListUpdate"
    const val PREFS_KEY_HAS_SET_UP_FORMATS = "prefsKeyHasSetUpFormats"
    const val PREFS_KEY_REFERRER_LINK = "prefsKeyReferrerLink"
    const val PREFS_KEY_REFERRER = "prefsKeyReferrer"
    const val PREFS_KEY_PURCHASE_VALIDATION_DEFERRED_FOR = "prefsKeyPurchaseValidationDeferredFor_"
    const val PREFS_KEY_IMAGE_LIBRARY_UNLOCKED = "prefsKeyLibraryUnlocked"
    const val PREFS_KEY_VIDEO_UNLOCKED = "prefsKeyVideoUnlocked"
    const val PREFS_KEY_PDF_UNLOCKED = "prefsKeyPdfUnlocked"
    const val PREFS_KEY_AUTO_CREATE_REQUESTS = "prefsKeyAutoCreateRequests"

    /**
     * Keys with a "userPrefsKey" prefix. The two ending in "_" take an id appended, like the
     * per-item keys above.
     */
    const val USER_PREFS_KEY_CUSTOM_FORMATS = "userPrefsKeyCustomFormats"
    const val USER_PREFS_KEY_FORMAT_ORDER = "userPrefsKeyFormatOrder"
    const val USER_PREFS_KEY_FORMAT_ENABLED = "userPrefsKeyFormatEnabled"
    const val USER_PREFS_KEY_FORMAT_SECTION_ENABLED = "userPrefsKeyFormatSectionEnabled"
    const val USER_PREFS_KEY_RECENT_COLORS = "userPrefsKeyRecentColors"
    const val USER_PREFS_KEY_PROJECT_CREATED_WITHOUT_OPENING_FOR = "userPrefsKeyProjectCreatedWithoutOpening_"
    const val USER_PREFS_KEY_KEEP_EMPTY_PROVIDERS_FOR = "userPrefsKeyKeepEmptyProvidersFor_"
    const val PREFS_KEY_PROJECTS_CREATED = "prefsKeyProjectsCreated"
    const val PREFS_KEY_TIMES_SEEN_ELEMENT_ANIMATION_TOOLTIP = "prefsKeyTimesSeenElementAnimationTooltip"
    const val PREFS_KEY_LAST_EDITED_PROJECT_NAME = "prefsKeyLastEditedProjectName"
    const val PREFS_KEY_DO_NOT_SHOW_IMAGE_LICENSE_DISCLAIMER = "prefsKeyDoNotShowImageLicenseDisclaimer"
    const val PREFS_KEY_DO_NOT_SHOW_PAID_IMAGE_LICENSE_DISCLAIMER = "prefsKeyDoNotShowPaidImageLicenseDisclaimer"
    const val PREFS_KEY_DO_NOT_SHOW_EXPORT_HELP = "prefsKeyDoNotShowExportHelp"
    const val PREFS_KEY_DO_NOT_SHOW_LOGO_DOWNLOAD_HELP = "prefsKeyDoNotShowLogoDownloadHelp"
    const val PREFS_KEY_DO_NOT_SHOW_VIDEO_EDITING_CAPABILITY = "prefsKeyDoNotShowVideoEditingCapability"
    const val PREFS_KEY_DO_NOT_SHOW_IMAGE_LICENSE_ADDED = "prefsKeyDoNotShowImageLicenseAdded"
    const val PREFS_KEY_DO_NOT_SHOW_ELEMENT_LICENSE_ADDED = "prefsKeyDoNotShowElementLicenseAdded"
    const val PREFS_KEY_DO_NOT_SHOW_LOGO_LICENSE_ADDED = "prefsKeyDoNotShowLogoLicenseAdded"
    const val PREFS_KEY_DO_NOT_SHOW_WIDE_LOGO_INFO = "prefsKeyDoNotShowWideLogoInfo"
    const val PREFS_KEY_NEW = "prefsKeyNew"
    const val PREFS_KEY_TIME_LAST_SEEN_UPGRADE_SCREEN = "prefsKeyTimeLastSeenUpgradeScreen"
    const val PREFS_KEY_SEEN_CREDIT_PACKS_SCREEN = "prefsKeySeenCreditPacksScreen"
    const val PREFS_KEY_SKIPPED_UPGRADE_OFFER = "prefsKeySkippedUpgradeOffer"
    const val PREFS_KEY_SKIPPED_CREDITS_OFFER = "prefsKeySkippedCreditsOffer"
    const val PREFS_KEY_CONVERT_STATUS = "prefsKeyConvertStatus"
    const val PREFS_KEY_PDF_IMPORT_STATUS = "prefsKeyPdfImportStatus"
    const val PREFS_KEY_PDF_URLS = "prefsKeyPdfUrls"
    const val PREFS_KEY_PDF_PROJECTS = "prefsKeyPdfProjects"
    const val PREFS_KEY_PDF_LAST_OPENED_AND_NEVER_CLOSED = "prefsKeyPdfLastOpenedAndNeverClosed"
    /**
     * Per-file keys: the file path or url is appended after the "_", so each PDF gets its own
     * entries. Characters such as "/" and ":" stay in the key as they are.
     */
    const val PREFS_KEY_PDF_CONVERSION_FOR_PATH = "prefsKeyPdfConversionForPath_"
    const val PREFS_KEY_PDF_PASSWORD_FOR_PATH = "prefsKeyPdfPasswordForPath_"
    const val PREFS_KEY_PDF_FOLDER_ID_FOR_PATH = "prefsKeyPdfFolderIdForPath_"
    const val PREFS_KEY_PDF_FORMAT_FOR_PATH = "prefsKeyPdfFormatForPath_"
    const val PREFS_KEY_PDF_BLEED_FOR_PATH = "prefsKeyPdfBleedForPath_"
    const val PREFS_KEY_PDF_SLUG_FOR_PATH = "prefsKeyPdfSlugForPath_"
    const val PREFS_KEY_PDF_PREVENT_AUTOMATIC_UNLOCK_FOR_PATH = "prefsKeyPdfPreventAutomaticUnlockForPath_"
    const val PREFS_KEY_PDF_FLATTENED_FOR_URL = "prefsKeyPdfFlattenedForUrl_"
    const val PREFS_KEY_PDF_STRIPPED_FOR_URL = "prefsKeyPdfStrippedForUrl_"
    const val PREFS_KEY_PDF_PREVENT_IMPORT_FOR_URL = "prefsKeyPdfPreventImportForUrl_"
    const val PREFS_KEY_PDF_SWAPPED_FONTS_FOR_URL = "prefsKeyPdfSwappedFontsForUrl_"
    const val PREFS_KEY_PDF_REAL_FONTS_FOR_URL = "prefsKeyPdfRealFontsForUrl_"
    const val PREFS_KEY_PDF_LINKED_FONTS_FOR_URL = "prefsKeyPdfLinkedFontsForUrl_"
    const val PREFS_KEY_PDF_READY_FOR_SUBMISSION_FOR_URL = "prefsKeyPdfReadyForSubmissionForUrl_"
    const val PREFS_KEY_PDF_NOT_EMBEDDED_FONTS_FOR_URL = "prefsKeyPdfNotEmbeddedFontsForUrl_"
    const val PREFS_KEY_PDF_MISSING_FONTS_FOR_URL = "prefsKeyPdfMissingFontsForUrl_"
    const val PREFS_KEY_PDF_PRESENT_FONTS_FOR_URL = "prefsKeyPdfPresentFontsForUrl_"
    const val PREFS_KEY_PDF_EQUIVALENT_FONTS_FOR_URL = "prefsKeyPdfEquivalentFontsForUrl_"
    const val PREFS_KEY_PDF_UNSAFE_FONTS_FOR_URL = "prefsKeyPdfUnsafeFontsForUrl_"
    const val PREFS_KEY_PDF_FONT_REPLACE_MAP_FOR_URL = "prefsKeyPdfFontReplaceMapForUrl_"
    const val PREFS_KEY_PDF_CONFIRMED_FONT_RIGHTS_FOR_URL = "prefsKeyPdfConfirmedFontRightsForUrl_"
    const val PREFS_KEY_PDF_PROJECT_FOR = "prefsKeyPdfProject_"
    const val PREFS_KEY_LAST_REUPLOAD_FOR_URL = "prefsKeyLastReuploadForUrl_"
    const val PREFS_KEY_PDF_FILE_PATH_FOR_URL = "prefsKeyPdfFilePathForUrl_"
    const val PREFS_KEY_SHARE_AFTER_DOWNLOAD_FOR = "prefsKeyShareAfterDownload_"
    const val PREFS_KEY_LAST_TAB_FOR = "prefsKeyLastTabFor_"
    const val PREFS_KEY_PDF_VIEWER_SCROLL_MODE = "prefsKeyPdfViewerScrollMode"
    const val PREFS_KEY_MEMBER_PERMISSIONS = "prefsKeyMemberPermissions"
    const val PREFS_KEY_STICKER_ELEMENTS_FOR_ID = "prefsKeyStickerElementsForId_"
    const val PREFS_KEY_LAST_SEARCH_TYPE_FOR = "prefsKeyLastSearchTypeFor_"
    const val PREFS_KEY_LAST_SEARCH_CONFIG_FOR = "prefsKeyLastSearchConfigFor_"
    const val PREFS_KEY_LAST_SEARCH_ROLES_FOR = "prefsKeyLastSearchRolesFor_"
    const val PREFS_KEY_LAST_SEARCH_PROVIDERS_FOR = "prefsKeyLastSearchProvidersFor_"
    const val PREFS_KEY_LAST_SEARCH_COSTS_FOR = "prefsKeyLastSearchCostsFor_"
    const val PREFS_KEY_LAST_SEARCH_COLLECTIONS_FOR = "prefsKeyLastSearchCollectionsFor_"
    const val PREFS_KEY_LAST_SEARCH_ORIENTATIONS_FOR = "prefsKeyLastSearchOrientationsFor_"
    const val PREFS_KEY_SHOWN_SERVER_STATUS_MESSAGE_FOR = "prefsKeyShownServerStatusMessageFor_"
    const val PREFS_KEY_REMEMBER_ME = "prefsKeyRememberMe"
    const val PREFS_KEY_EDITOR_JS_BASE_URL = "prefsKeyEditorJsBaseUrl"
    const val PREFS_KEY_ADD_QR_TO_WALLET = "prefsKeyAddQrToWallet"
    const val PREFS_KEY_SHOWN_CARD_CONFETTI = "prefsKeyShownCardConfetti"
    const val PREFS_KEY_JWT_TOKEN = "prefsKeyJwtToken"
    const val PREFS_KEY_RECHECK_REFERRER = "prefsKeyRecheckReferrer"
    /**
     * Here the text names the brand variant where the constant says ALT_APP. The text must stay as
     * it is for values stored under it to be read.
     */
    const val PREFS_KEY_REFERRER_UNLOCK_FEATURE_VIA_ALT_APP = "prefsKeyReferrerUnlockFeatureViaFluer"
    const val PREFS_KEY_REFERRER_UNLOCK_VIA_ALT_APP_FROM_SCHEME = "prefsKeyReferrerUnlockViaFluerFromScheme"
    const val PREFS_KEY_LAST_SHOWN_EDITOR_TIP_INDEX = "prefsKeyLastShownEditorTipIndex"
    const val PREFS_KEY_ROLES = "prefsKeyRoles"
    const val PREFS_KEY_PRO_UNLOCKED = "prefsKeyProUnlocked"
    /**
     * A prefix: an app's identifier is appended after the "_", giving one unlocked flag per app.
     */
    const val PREFS_KEY_PRO_UNLOCKED_FOR_APP = "prefsKeyProUnlockedForApp_"
    const val PREFS_KEY_DETACHED_SUBSCRIPTIONS = "prefsKeyDetachedSubscriptions"
    const val PREFS_KEY_LAST_CONFIG_UPDATE = "prefsKeyLastConfigUpdate"
    const val PREFS_KEY_LAST_CLOUD_FRONT_CONNECTIVITY_REPORT = "prefsKeyLastCloudFrontConnectivityReport"
    const val PREFS_KEY_PURCHASED_PRODUCTS = "prefsKeyPurchasedProducts"
    const val PREFS_KEY_AVAILABLE_ACTIONS = "prefsKeyAvailableActions"
    const val PREFS_KEY_FIREBASE_TOKEN = "prefsKeyFirebaseToken"
    const val PREFS_KEY_ENABLE_CREDITS = "prefsKeyEnableCredits"
    const val PREFS_KEY_PROJECTS_ADS_ENABLED = "prefsKeyProjectsAdsEnabled"
    const val PREFS_KEY_PROJECTS_AD_ROW_INTERVAL = "prefsKeyProjectsAdRowInterval"
    const val PREFS_KEY_TEMPLATES_ADS_ENABLED = "prefsKeyTemplatesAdsEnabled"
    const val PREFS_KEY_TEMPLATES_AD_ROW_INTERVAL = "prefsKeyTemplatesAdRowInterval"
    const val PREFS_KEY_SKIP_SETUP = "prefsKeySkipSetup"
    const val PREFS_KEY_SSO_WORKSPACE = "prefsKeySsoWorkspace"
    const val PREFS_KEY_SSO_COOKIE = "prefsKeySsoCookie"
    const val PREFS_KEY_PRODUCT_FOR = "prefsKeyProductFor_"
    const val PREFS_KEY_COMPANY_ID_FOR = "prefsKeyCompanyIdFor_"
    const val PREFS_KEY_AUTO_CREATE_INTRO_SHOWN = "prefsKeyAutoCreateIntroShown"
    const val PREFS_KEY_PRE_SIGN_IN_LANGUAGE_CODE = "prefsKeyPreSignInLanguageCode"
    const val PREFS_KEY_PRE_SIGN_IN_COUNTRY_CODE = "prefsKeyPreSignInCountryCode"
    const val PREFS_KEY_STICKERS_AND_ICONS = "prefsKeyStickersAndIcons"
    const val PREFS_KEY_SUPPORTED_LANGUAGES = "prefsKeySupportedLanguages"
    const val PREFS_KEY_EXTERNAL_PING_URL = "prefsKeyExternalPingUrl"
    const val PREFS_KEY_INTERNAL_PING_URL = "prefsKeyInternalPingUrl"
    const val PREFS_KEY_S3_PING_RESOLVER = "prefsKeyS3PingResolver"
    const val PREFS_KEY_FIRST_PARSER_503_SINCE_LAST_SUCCESS = "prefsKeyFirstParser503SinceLastSuccess"
    const val PREFS_KEY_WHATS_NEW_IN_RELEASE_VERSION_SHOWN = "prefsKeyWhatsNewInReleaseVersionShown"
    const val PREFS_KEY_WALLET_AVAILABLE = "prefsKeyWalletAvailable"
    const val PREFS_KEY_CARD_TYPE = "prefsKeyCardType"
    const val PREFS_KEY_CARD_LOGIN_FLOW = "prefsKeyCardLoginFlow"
    const val PREFS_KEY_FROM_KW_FLOW = "prefsKeyFromKwFlow"

    /**
     * Parser boot addresses, one per environment and host family; parserBootUrl picks among them.
     * The two PARSER_DEV_* constants hold the same text.
     */
    const val PARSER_DEV_GILES_PARSER_BOOT_URL = "https://parser.dev.petalo.example/giles/parserboot/"
    const val PARSER_DEV_GILES_PARSER_BOOT_URL_2 = "https://parser.dev.petalo.example/giles/parserboot/"
    const val PARSER_BUILD_GILES_PARSER_BOOT_URL = "https://parser.build.petalo.example/giles/parserboot/"
    const val PARSER_GILES_PARSER_BOOT_URL = "https://parser.petalo.example/giles/parserboot/"
    const val PARSER_TESTING_GILES_PARSER_BOOT_URL = "https://parsertesting.artisanoapp.example/giles/parserboot/"
    const val GILES_TEST_APP_PARSER_BOOT_URL = "https://gilestest.artisanoapp.example/giles/parserboot/"
    const val GILES_TEST_PARSER_BOOT_URL = "https://gilestest.markly.example/giles/parserboot/"
    const val GILES_PARSER_BOOT_URL = "https://giles.markly.example/giles/parserboot/"

    /**
     * pdfAddonsUrl returns GILES_PDFADDONS_URL for prod and staging, GILES_TEST_APP_PDFADDONS_URL
     * for testing or qc, and PARSER_TESTING_PDFADDONS_URL for the dev case.
     */
    const val GILES_PDFADDONS_URL = "https://api.pictora.example/giles/pdfaddons/"
    const val GILES_TEST_APP_PDFADDONS_URL = "https://gilestest.artisanoapp.example/giles/pdfaddons/"
    const val PARSER_TESTING_PDFADDONS_URL = "https://parsertesting.artisanoapp.example/giles/pdfaddons/"

    const val DESIGN_GENERATE_JPEG_ON_THE_FLY_PATH = "design/generatejpegonthefly/"
    const val VALUE_184479 = 184479L
    const val VALUE_239199 = 239199L

    /**
     * Secure websocket bases. The two portal ones name port 8888; the other three use the default
     * wss port. websocketUrl picks among them.
     */
    const val WSS_PORTAL_URL = "wss://markly.example:8888/"
    const val WSS_QA_PORTAL_URL = "wss://qamarkly.example:8888/"
    const val WSS_BUILD_URL = "wss://build.petalo.example/"
    const val WSS_ALT_URL = "wss://petalo.example/"
    const val WSS_DEV_URL = "wss://dev.petalo.example/"

    const val EVENT_TAPPED_PAYMENT_BUTTON = "eventTappedPaymentButton"
    const val EVENT_ON_ACTIVITY_RESUMED = "eventOnActivityResumed"
    const val EVENT_SIGN_IN = "eventSignIn"
    const val EVENT_REGISTER = "eventRegister"
    const val EVENT_SHARE = "eventShare"
    const val EVENT_DOWNLOAD = "eventDownload"
    const val EVENT_CANCEL_SUBSCRIPTION = "eventCancelSubscription"
    const val CMD_START_BACKGROUND_REMOVAL = "cmdStartBackgroundRemoval"
    const val CMD_REFRESH_CARDS = "cmdRefreshCards"
    const val CMD_USE_CREDIT_ON_ITEM = "cmdUseCreditOnItem"
    const val CMD_INVITE_TEAM = "cmdInviteTeam"
    const val CMD_USE_CREDIT_ON_TEMPLATE = "cmdUseCreditOnTemplate"
    const val CMD_USE_CREDIT_ON_LICENSEABLE = "cmdUseCreditOnLicenseable"
    const val CMD_USE_CREDIT_ON_PROJECT = "cmdUseCreditOnProject"
    const val CMD_USE_CREDIT_CANCELLED = "cmdUseCreditCancelled"
    const val CMD_SAVE_AI_SEARCH_RESULT = "cmdSaveAiSearchResult"

    /**
     * Durations in milliseconds as Longs: one day is 86,400,000 and thirty minutes is 1,800,000.
     */
    val oneDayMillis = TimeUnit.DAYS.toMillis(1)
    val thirtyMinutesMillis = TimeUnit.MINUTES.toMillis(30)
    /**
     * 2,592,000,000 ms, more than Int.MAX_VALUE (2,147,483,647), so it must stay a Long; toInt()
     * would wrap it to a negative number.
     */
    val thirtyDaysMillis = TimeUnit.DAYS.toMillis(30)
    /**
     * Same value as oneDayMillis, 86,400,000.
     */
    val oneDayIntervalMillis = TimeUnit.DAYS.toMillis(1)

    /**
     * Six half hours: 1,800,000 × 6 = 10,800,000 ms, which is three hours. Computed once, at
     * initialisation, from thirtyMinutesMillis.
     */
    val threeHoursMillis = thirtyMinutesMillis * 6

    val specialUserIds = setOf(2304606L, 2911773L, 2911810L, 2911864L)

    /**
     * Lowercase network names. PROVIDER_FACEBOOK below is "FACEBOOK" in upper case, so FACEBOOK
     * and PROVIDER_FACEBOOK are different keys.
     */
    const val INSTAGRAM = "instagram"
    const val LINKEDIN = "linkedin"
    const val FACEBOOK = "facebook"
    const val TWITTER = "twitter"

    const val PREFS_KEY_SUBSCRIPTIONS_EXPIRATION_JSON = "prefsKeySubscriptionsExpirationJson"
    const val CMD_VIDEO_ASSEMBLED = "cmdVideoAssembled"
    const val CMD_VIDEO_ASSEMBLY_FAIL = "cmdVideoAssemblyFail"
    const val CMD_VIDEO_ASSEMBLY_PROGRESS = "cmdVideoAssemblyProgress"
    /**
     * Two numbered slots, the source url and then the endpoint: String.format with "a" and "b"
     * gives "prefsKeyLastConversionForSourceUrlAndEndpoint_a_b".
     */
    const val PREFS_KEY_LAST_CONVERSION_FOR_SOURCE_URL_AND_ENDPOINT = "prefsKeyLastConversionForSourceUrlAndEndpoint_%1\$s_%2\$s"
    const val PREFS_KEY_EXPORTED_URL_FOR_SOURCE_URL_AND_ENDPOINT = "prefsKeyExportedUrlForSourceUrlAndEndpoint_%1\$s_%2\$s"
    const val CMD_ON_LICENSED = "cmdOnLicensed"
    const val CMD_ON_LICENSED_FAIL = "cmdOnLicensedFail"
    const val CMD_ON_LICENSED_PING = "cmdOnLicensedPing"
    const val CMD_PROCEED_UNLICENSED = "cmdProceedUnlicensed"

    const val CHECKOUT_PATH = "checkout/"
    const val OPACITY = "opacity"
    /**
     * Names built from an element type: String.format(DELETION_FORMAT, "text") gives
     * "text_deletion", and String.format(Z_INDEX_FORMAT, "image") gives "image_z_index".
     */
    const val DELETION_FORMAT = "%s_deletion"
    const val DUPLICATION_FORMAT = "%s_duplication"
    const val OPACITY_FORMAT = "%s_opacity"
    const val POSITION_FORMAT = "%s_position"
    const val ROTATION_FORMAT = "%s_rotation"
    const val SIZE_FORMAT = "%s_size"
    const val Z_INDEX_FORMAT = "%s_z_index"
    const val LINK_MODULE_URI_ID = "LINK_MODULE_URI_ID"
    const val LINK_MODULE_TEL_ID = "LINK_MODULE_TEL_ID"
    const val LINK_MODULE_EMAIL_ID = "LINK_MODULE_EMAIL_ID"
    const val TEXT_MODULE_ID = "TEXT_MODULE_ID"
    const val IMAGE_MODULE_ID = "IMAGE_MODULE_ID"
    const val PDF = "PDF"

    /**
     * Google Play's reserved static test product id, not an id from this app's own catalogue.
     */
    const val TEST_PURCHASED_PRODUCT_ID = "android.test.purchased"
    const val DIGITAL_CARD_USER = "digital_card_user"
    const val DIGITAL_CARD = "digital_card"
    const val GOOGLE = "google"
    const val SAVE_TO_WALLET = "savetowallet"

    /**
     * Role names of the form "ROLE_" plus an upper-case word. ROLE_FORMAT rebuilds most of them:
     * String.format(ROLE_FORMAT, "PDF") gives "ROLE_PDF", equal to ROLE_PDF.
     */
    const val ROLE_USER = "ROLE_USER"
    const val ROLE_LIBRARY = "ROLE_LIBRARY"
    const val ROLE_BUSINESS = "ROLE_BUSINESS"
    const val ROLE_ENTERPRISE = "ROLE_ENTERPRISE"
    const val ROLE_ULTIMATE = "ROLE_ULTIMATE"
    const val ROLE_PDF = "ROLE_PDF"
    const val ROLE_VIDEO = "ROLE_VIDEO"
    const val ROLE_PREMIUM = "ROLE_PREMIUM"
    const val ROLE_PRO = "ROLE_PRO"
    /**
     * The text puts the brand variant's name between ROLE_ and FOUNDATION. Building a role from
     * "FOUNDATION" with ROLE_FORMAT therefore does not match ROLE_FOUNDATION.
     */
    const val ROLE_FOUNDATION = "ROLE_FLUER_FOUNDATION"
    const val ROLE_FOUNDATION_FRIEND = "ROLE_FLUER_FOUNDATION_FRIEND"
    const val ROLE_FORMAT = "ROLE_%s"
    /**
     * String.format(ROLE_POWER_UP_FORMAT, "VIDEO") gives "ROLE_POWER_UP_VIDEO". The argument is
     * used as given, so it must already be upper case to match the role names.
     */
    const val ROLE_POWER_UP_FORMAT = "ROLE_POWER_UP_%s"

    const val PROVIDER_FACEBOOK = "FACEBOOK"
    const val PROVIDER_LEGACY = "INKIVE"
    const val ALT_BRAND = "fluer"
    const val MAIN_BRAND = "dorderio"

    const val REPLACE_INITIAL_ANNUAL_WITH_MONTHLY_SUBSCRIPTION = "replaceInitialAnnualWithMonthlySubscription"
    const val REPLACE_INITIAL_ANNUAL_WITH_WEEKLY_SUBSCRIPTION = "replaceInitialAnnualWithWeeklySubscription"
    const val REPLACE_MONTHLY_WITH_WEEKLY_SUBSCRIPTION = "replaceMonthlyWithWeeklySubscription"
    const val PRESELECT_ALTERNATIVE_BILLING_PERIOD = "preselectAlternativeBillingPeriod"
    const val WEEKLY_FREE_TRIAL = "weeklyFreeTrial"
    const val MONTHLY_FREE_TRIAL = "monthlyFreeTrial"
    const val MONTHLY_FREE_TRIAL_FALLBACK = "monthlyFreeTrialFallback"
    const val ANNUAL_FREE_TRIAL = "annualFreeTrial"
    const val ANNUAL_FREE_TRIAL_FALLBACK = "annualFreeTrialFallback"
    const val WEEKLY_FREE_TRIAL_FALLBACK = "weeklyFreeTrialFallback"
    const val LIMITED_RETENTION_OFFER = "limitedRetentionOffer"
    const val LIMITED_OFFER_REPEAT_INTERVALS = "limitedOfferRepeatIntervals"
    /**
     * Setting names for the three credit pack sizes. DEFAULT_SMALL_CREDIT_PACK_AMOUNT and its two
     * siblings further down supply Int values under matching names, taken from smallLimit,
     * mediumLimit and largeLimit.
     */
    const val SMALL_CREDIT_PACK_AMOUNT = "smallCreditPackAmount"
    const val MEDIUM_CREDIT_PACK_AMOUNT = "mediumCreditPackAmount"
    const val LARGE_CREDIT_PACK_AMOUNT = "largeCreditPackAmount"
    const val CMD_TOGGLE_NESTED_SCROLLING_LOCK = "cmdToggleNestedScrollingLock"

    /**
     * Infixes are matched inside product ids, e.g. ".yearly." in "com.dorderio.pro.yearly.3".
     */
    const val BUSINESS_INFIX = ".business."
    /**
     * Every infix has a dot on both sides, so it only matches a whole dotted part: ".pro." is
     * found in weeklyProductId for the main app but not in PRO_PLUS_YEARLY_1, which starts with
     * "pro." with no dot in front.
     */
    const val PRO_INFIX = ".pro."
    const val WEEKLY_INFIX = ".weekly."
    /**
     * weeklyProductId, monthlyProductId and yearlyProductId each contain their matching period
     * infix for either brand, and so do monthlyOfferProductId and yearlyOfferProductId.
     */
    const val MONTHLY_INFIX = ".monthly."
    const val YEARLY_INFIX = ".yearly."

    /**
     * Decided once at initialisation from isBrandVariant: 100, 1000 and 10000 for the brand
     * variant, otherwise 5, 10 and 30. The DEFAULT_*_CREDIT_PACK_AMOUNT getters return these.
     */
    val smallLimit = if (isBrandVariant) { 100 } else { 5 }

    val mediumLimit = if (isBrandVariant) { 1000 } else { 10 }

    val largeLimit = if (isBrandVariant) { 10000 } else { 30 }

    /**
     * Also decided once: ".offer." for the brand variant, ".discount." otherwise. This matches the
     * offer ids below: monthlyOfferProductId and yearlyOfferProductId contain ".offer." for the
     * brand variant and ".discount." for the main app.
     */
    val offerSuffix = if (isBrandVariant) { ".offer." } else { ".discount." }

    val weeklyPlanId = if (isBrandVariant) { "fluer_weekly" } else { "pro_plus_weekly" }

    val monthlyPlanId = if (isBrandVariant) { "fluer_monthly" } else { "pro_plus_monthly" }

    val annualPlanId = if (isBrandVariant) { "fluer_annual" } else { "pro_plus_annual" }

    /**
     * Built from the plan id chosen above, so for the main app it is "pro_plus_monthly_discount".
     * No weekly discount plan id is defined.
     */
    val monthlyDiscountPlanId = "${monthlyPlanId}_discount"
    val annualDiscountPlanId = "${annualPlanId}_discount"

    /**
     * Prices as Double literals. Most of these amounts have no exact binary form, so a total
     * computed from them can carry a tiny error in its last digits. Round or format before
     * comparing or showing such a total.
     */
    const val PRICE_4_99 = 4.99
    const val PRICE_7_99 = 7.99
    const val PRICE_19_99 = 19.99

    /**
     * Each *_2 constant from here down holds the same amount as the constant just above it.
     */
    const val PRICE_4_95 = 4.95
    const val PRICE_4_95_2 = 4.95
    const val PRICE_12_95 = 12.95
    const val PRICE_12_95_2 = 12.95
    const val PRICE_89_95 = 89.95
    const val PRICE_89_95_2 = 89.95
    const val PRICE_44_95 = 44.95
    const val PRICE_44_95_2 = 44.95
    const val PRICE_149_99 = 149.99
    const val PRICE_149_99_2 = 149.99
    const val PRICE_14_99 = 14.99
    const val PRICE_14_99_2 = 14.99
    const val PRICE_20_0 = 20.0
    const val PRICE_6_45 = 6.45
    const val PRICE_6_45_2 = 6.45
    const val PRICE_5_0 = 5.0
    const val PRICE_8_0 = 8.0

    /**
     * Each of these picks the brand variant's id or the main app's id once, at initialisation,
     * from isBrandVariant.
     */
    val weeklyProductId = if (isBrandVariant) "com.fluer.app.weekly.foundation.1" else "com.dorderio.pro.weekly.2"
    val monthlyProductId = if (isBrandVariant) "com.fluer.app.monthly.foundation.1" else "com.dorderio.pro.monthly.2"
    val monthlyOfferProductId = if (isBrandVariant) "com.fluer.app.monthly.foundation.offer.1" else "com.dorderio.pro.monthly.discount.1"

    /**
     * The main app uses yearly version 4 when it qualifies and is not excluded, or when forced.
     * Otherwise it uses 3, giving e.g. "com.dorderio.pro.yearly.4". Resolved once at
     * initialisation.
     */
    val yearlyProductId = if (isBrandVariant)
        "com.fluer.app.yearly.foundation.1"
    else
        "com.dorderio.pro.yearly." + when {
            // && stops early: excludedFromYearlyV4() is only called when qualifiesForYearlyV4() is
            // true, and forcedYearlyV4() only when this first branch fails. So a true
            // forcedYearlyV4() gives 4 even for an excluded app, while qualifying but excluded
            // without forcing gives 3.
            qualifiesForYearlyV4() && !excludedFromYearlyV4() -> 4
            forcedYearlyV4() -> 4
            else -> 3
        }

    val yearlyOfferProductId = if (isBrandVariant) "com.fluer.app.yearly.foundation.offer.1" else "com.dorderio.pro.yearly.discount.2"

    const val S3_STATIC_CONFIG_URL = "https://s3.amazonaws.com/static.petalo.example/config/"
    const val STATIC_CONFIG_URL = "https://static.petalo.example/config/"

    /**
     * False when the brand variant servers are in use and the base URL points at them.
     */
    val usesMainHosts: Boolean
        get() = !(usesBrandVariantServers() && baseUrl.contains("petalo"))

    /**
     * Read on every access. prod and staging take the first two branches; the third is the dev
     * case (neither testing nor qc), and the last covers testing and qc. Outside the main hosts,
     * dev, testing and qc all resolve to PARSER_DEV_GILES_PARSER_BOOT_URL. Example: testing with
     * main hosts gives GILES_TEST_APP_PARSER_BOOT_URL, while the dev case gives
     * PARSER_TESTING_GILES_PARSER_BOOT_URL.
     */
    val parserBootUrl: String
        get() = when {
            // usesMainHosts is re-read in each branch and depends on the stored baseUrl, so
            // assigning baseUrl later can switch the host family here.
            prod -> if (usesMainHosts) GILES_PARSER_BOOT_URL else PARSER_GILES_PARSER_BOOT_URL
            staging -> if (usesMainHosts) GILES_TEST_PARSER_BOOT_URL else PARSER_BUILD_GILES_PARSER_BOOT_URL
            !testing && !qc -> if (usesMainHosts) PARSER_TESTING_GILES_PARSER_BOOT_URL else PARSER_DEV_GILES_PARSER_BOOT_URL
            else -> if (usesMainHosts) GILES_TEST_APP_PARSER_BOOT_URL else PARSER_DEV_GILES_PARSER_BOOT_URL
        }

    /**
     * Ignores the host family; only the flags matter. prod or staging gives GILES_PDFADDONS_URL,
     * testing or qc the test-app address, and the dev case the parser testing one.
     */
    val pdfAddonsUrl: String
        get() = if (!prod && !staging) {
            if (!testing && !qc) PARSER_TESTING_PDFADDONS_URL else GILES_TEST_APP_PDFADDONS_URL
        } else GILES_PDFADDONS_URL

    /**
     * The same choice as pdfAddonsUrl, made over the giles bases instead of the pdfaddons ones.
     */
    val gilesUrl: String
        get() = if (!prod && !staging) {
            if (!testing && !qc) PARSER_TESTING_GILES_URL else GILES_TEST_APP_URL
        } else GILES_URL

    /**
     * Reads PREFS_KEY_S3_PDF_TTL from the default preferences on every access. When nothing is
     * stored, it falls back to one day, 86,400,000 ms.
     */
    val s3PdfTtl: Long
        get() = getDefault().getLong(PREFS_KEY_S3_PDF_TTL, TimeUnit.DAYS.toMillis(1))

    /**
     * Two Amazon S3 path-style bucket addresses: the testing bucket for dev, QA and QC, the other
     * for prod and staging.
     */
    val s3BucketUrl: String
        get() = if (!prod && !staging) "https://s3.amazonaws.com/virginia-testing.markly.example/"
        else "https://s3.amazonaws.com/virginia.markly.example/"

    /**
     * On the main hosts, the region followed by a fixed domain suffix, so prod and staging get the
     * "virginia" bucket and the other environments the "singapore" one. Otherwise, a fixed dotted
     * prefix, then "dev." outside prod and staging, then "uploads".
     */
    val uploadBucket: String
        get() = if (usesMainHosts) uploadRegion + ".scribo.example"
        else "com.petalo." + (if (!prod && !staging) "dev." else "") + "uploads"

    /**
     * && binds tighter than ||, so the test reads: (not prod and not staging) or not main hosts.
     * Outside the main hosts the result is "uploads" in every environment. On the main hosts it is
     * "singapore" for dev, QA and QC and "virginia" for prod and staging. uploadUrl looks each
     * result up in StorageRegions.bucketUrlFormats.
     */
    val uploadRegion: String
        get() = if (!prod && !staging || !usesMainHosts) {
            if (usesMainHosts) "singapore" else "uploads"
        } else "virginia"

    /**
     * getValue throws NoSuchElementException for a key missing from the map, unless the map
     * carries a default. So "virginia", "singapore" and "uploads" each need an entry. The chosen
     * format is then filled with uploadBucket through String.format.
     */
    val uploadUrl: String
        get() = String.format(StorageRegions.bucketUrlFormats.getValue(uploadRegion), uploadBucket)

    /**
     * Built on each read from uploadUrl, as is pdfUploadUrl below, so both follow the current
     * region and bucket choice.
     */
    val crashScreenshotsUrl: String
        get() = uploadUrl + "/crash-screenshots/"

    val pdfUploadUrl: String
        get() = uploadUrl + "/pdf/"

    /** Where uploaded PDFs are found, as the start of their urls. */
    fun pdfUrlPrefix(): String = pdfUploadUrl

    /** Where uploaded logs and crash screenshots are found, as the start of their urls. */
    fun logUrlPrefix(): String = crashScreenshotsUrl

    /** Public address under which shared PDFs and logs are given out instead of their storage urls. */
    val hiddenUrlBase: String
        get() = webUrl + "file"

    /** The PDF app keeps its uploads in per-user folders, addressed through [hiddenUrlBase]. */
    fun useGizmoForPdf(): Boolean = com.dorderio.app.utilities.isPdfApp()

    /**
     * The first true case wins: prod, staging, envOverride, testing, qc, then dev. So the override
     * only applies when prod and staging are both false, and it beats testing and qc. The override
     * gets "api." after every "//", so an override holding QA_SITE_URL becomes QA_API_URL. qc
     * takes QA_API_URL with "qa" replaced by "qc". Outside the main hosts, testing, qc and dev all
     * give DEV_BUSINESS_API_URL.
     */
    val apiUrl: String
        get() = when {
            prod -> if (usesMainHosts) API_URL else BUSINESS_API_URL
            staging -> if (usesMainHosts) BUILD_API_URL else BUILD_BUSINESS_API_URL
            envOverride -> getString(getDefault(), PREFS_KEY_ENVIRONMENT_OVERRIDE).replace("//", "//api.")
            testing -> if (usesMainHosts) QA_API_URL else DEV_BUSINESS_API_URL
            qc -> if (usesMainHosts) QA_API_URL.replace("qa", "qc") else DEV_BUSINESS_API_URL
            else -> if (usesMainHosts) MAKE_API_URL else DEV_BUSINESS_API_URL
        }

    /**
     * Tests usesBrandVariantServers() directly rather than usesMainHosts. It can therefore pick a
     * brand variant auth host while apiUrl, which also checks baseUrl, stays on a main host. Only
     * prod and staging get their own auth host; testing, qc and dev share DEV_AUTH_URL.
     */
    val authUrl: String
        get() = when {
            !usesBrandVariantServers() -> apiUrl
            prod -> ALT_AUTH_URL
            staging -> BUILD_AUTH_URL
            else -> DEV_AUTH_URL
        }

    /**
     * The same choice as authUrl, over the AI hosts: apiUrl when the brand variant servers are
     * off, otherwise ALT_AI_URL, BUILD_AI_URL or DEV_AI_URL by environment.
     */
    val aiUrl: String
        get() = when {
            !usesBrandVariantServers() -> apiUrl
            prod -> ALT_AI_URL
            staging -> BUILD_AI_URL
            else -> DEV_AI_URL
        }

    /**
     * Returns apiUrl when the brand variant servers are off. Otherwise it returns ALT_API_URL for
     * prod, ALT_BUILD_API_URL for staging and DEV_API_URL for the rest.
     */
    val brandVariantApiUrl: String
        get() = when {
            !usesBrandVariantServers() -> apiUrl
            prod -> ALT_API_URL
            staging -> ALT_BUILD_API_URL
            else -> DEV_API_URL
        }

    /**
     * Only two results: the testing static host for dev, QA and QC, and the other for prod and
     * staging. cdnUrl and mediaUrl return this same value.
     */
    val staticUrl: String
        get() = if (!prod && !staging) "https://static.scribo.example/" else "https://static.markly.example/"

    /**
     * Has no trailing slash on the brand variant web and one otherwise. A path joined after it
     * must add its own "/" in the first case.
     */
    val editorPath: String
        get() = if (usesBrandVariantWeb()) "editor" else "editor/"

    /**
     * Same order as apiUrl, with envOverride checked after staging, and no host-family check. The
     * override has its site name swapped for the portal's, so an override holding QA_SITE_URL
     * becomes QA_PORTAL_URL. qc takes QA_PORTAL_URL with "qa" replaced by "qc".
     */
    val portalUrl: String
        get() = when {
            prod -> PORTAL_URL
            staging -> BUILD_PORTAL_URL
            envOverride -> getString(getDefault(), PREFS_KEY_ENVIRONMENT_OVERRIDE).replace("artisano", "markly")
            testing -> QA_PORTAL_URL
            qc -> QA_PORTAL_URL.replace("qa", "qc")
            else -> MAKE_PORTAL_URL
        }

    /**
     * An if chain that tests envOverride together with not prod and not staging. The override gets
     * "ai-backend." after every "//" and "v2/" appended, so it must end in "/" for "v2/" to form a
     * path segment. Without an override, dev, QA and QC share one test host.
     */
    val aiBackendUrl: String
        get() = if (envOverride && !prod && !staging) getString(getDefault(), PREFS_KEY_ENVIRONMENT_OVERRIDE).replace("//", "//ai-backend.") + "v2/"
            else if (!prod && !staging) "https://ai-backend.makeartisano.example/v2/" else "https://ai-backend.markly.example/v2/"

    /**
     * On the main hosts, prod and staging share WSS_PORTAL_URL; they differ only in the other
     * family. testing, qc and dev share one address per host family.
     */
    val websocketUrl: String
        get() = when {
            prod -> if (usesMainHosts) WSS_PORTAL_URL else WSS_ALT_URL
            staging -> if (usesMainHosts) WSS_PORTAL_URL else WSS_BUILD_URL
            else -> if (usesMainHosts) WSS_QA_PORTAL_URL else WSS_DEV_URL
        }

    /**
     * Tests usesBrandVariantWeb(), not the servers check, so the web address and the api hosts can
     * come from different families. Off the brand variant web it returns the stored baseUrl. On
     * it, prod, staging and the rest map to ALT_SITE_URL, ALT_BUILD_SITE_URL and DEV_SITE_URL.
     */
    val webUrl: String
        get() = when {
            !usesBrandVariantWeb() -> baseUrl
            prod -> ALT_SITE_URL
            staging -> ALT_BUILD_SITE_URL
            else -> DEV_SITE_URL
        }

    /**
     * Like webUrl on the brand variant web, but without the usesBrandVariantWeb() check, so it
     * returns a brand variant site in every case.
     */
    val brandVariantWebUrl: String
        get() = when {
            prod -> ALT_SITE_URL
            staging -> ALT_BUILD_SITE_URL
            else -> DEV_SITE_URL
        }

    /**
     * Falls back to 5 when there is no config object, no "pdf" section, or no "free_page_limit"
     * value that optInt can read as a number. Read on every access, so a newly loaded config takes
     * effect at once.
     */
    val freePdfPageLimit: Int
        get() = Dorderio.config?.optJSONObject("pdf")?.optInt("free_page_limit", 5) ?: 5

    /**
     * Int times Long is a Long, so large megabyte counts do not overflow: the default of 5 gives 5
     * × 1,048,576 = 5,242,880 bytes.
     */
    val freePdfSizeLimitBytes: Long
        get() = freePdfMbLimit * 1048576L

    /**
     * Read from the same "pdf" section as freePdfPageLimit, with the same fallback of 5.
     */
    val freePdfMbLimit: Int
        get() = Dorderio.config?.optJSONObject("pdf")?.optInt("free_mb_limit", 5) ?: 5

    val logoApiUrl: String
        get() = "https://api.logo.dev/"

    /**
     * Unlike logoApiUrl, this has no trailing slash, so a path joined to it needs a leading "/".
     * Both are the same in every environment.
     */
    val logoImageUrl: String
        get() = "https://img.logo.dev"

    /**
     * Host of the business endpoints (companies, designs, folders, assets); apiUrl already points
     * at the business API when the brand variant servers are in use.
     */
    val businessApiUrl: String
        get() = apiUrl

    /**
     * S3 copy of the static JSON assets; like the static hosts, it is sent no credentials.
     */
    val s3Url: String
        get() = S3_ASSETS_URL

    /** Host of the template buckets, addressed by bucket name in the path. */
    val bucketUrl: String
        get() = "https://s3.amazonaws.com/"

    /** Regional host of the template buckets, used when the bucket's own host is unknown. */
    val fallbackUrl: String
        get() = "https://s3.us-east-1.amazonaws.com/"

    // Settings read by the library and format screens.

    fun appName(): String = AppInfo.appName

    /** Longest video the library accepts; zero or less means no limit. */
    fun maxVideoDurationMillis(): Long = Limits.maxVideoDurationMs

    /**
     * Template collections a micro app shows as templates rather than as a grid, from the
     * "templates" section of the remote config; null when the config sets no such list.
     */
    fun templatesCampaignKeys(): Set<String>? =
        Dorderio.pushData?.optJSONObject("templates")?.optJSONArray("campaign_keys")?.let { keys ->
            (0 until keys.length()).mapNotNullTo(LinkedHashSet()) { keys.optString(it).takeIf { key -> key.isNotEmpty() } }
        }

    // The names part of the code reads the settings above under.

    val isProduction: Boolean get() = prod

    /**
     * isStaging and isBuild both read staging. isQa reads testing only, while isTest is true for
     * testing or qc.
     */
    val isStaging: Boolean get() = staging

    /** The staging servers are the "build" environment. */
    val isBuild: Boolean get() = staging

    /** The QA servers. */
    val isQa: Boolean get() = testing

    /** The QC servers. */
    val isQc: Boolean get() = qc

    /** Either test environment, QA or QC. */
    val isTest: Boolean get() = testing || qc

    /** Whether the environment override setting is on. */
    val hasOverride: Boolean get() = envOverride

    /**
     * BuildConfig.DEBUG is fixed when the app is built, independently of the environment flags, so
     * a debug build can still point at prod.
     */
    val isDebug: Boolean get() = BuildConfig.DEBUG

    /** The dev, testing and qc environments, which only the team uses. */
    val isInternal: Boolean get() = !prod && !staging

    /**
     * Compares the build type name with "beta" exactly; any other build type gives false.
     */
    val isBeta: Boolean get() = BuildConfig.BUILD_TYPE == "beta"

    /**
     * The same strings as environmentName, including "testing" for the dev case.
     */
    val envName: String get() = environmentName

    /** The base of backend requests, as in [apiUrl]. */
    fun apiUrl(): String = apiUrl

    /**
     * environment(), apiEnvironment(), apiEnv, apiBaseUrl, scheduleEnv and
     * uploadSigningEnvironment each return apiUrl, re-running its choice on every call. They
     * therefore follow the flags and the override just as apiUrl does.
     */
    fun environment(): String = apiUrl

    fun apiEnvironment(): String = apiUrl

    val apiEnv: String get() = apiUrl

    val apiBaseUrl: String get() = apiUrl

    val scheduleEnv: String get() = apiUrl

    val uploadSigningEnvironment: String get() = apiUrl

    /** The base of the business (team, workspace) requests, as in [businessApiUrl]. */
    val teamApiBaseUrl: String get() = businessApiUrl

    /**
     * Goes through businessApiUrl, which itself returns apiUrl, so it gives the same address.
     */
    fun externalApiUrl(): String = businessApiUrl

    /**
     * Returns the stored baseUrl, so unlike the apiUrl aliases it does not follow a flag change
     * made after initialisation.
     */
    val baseSiteUrl: String get() = baseUrl

    val webrandUrl: String get() = webUrl

    /**
     * cdnUrl and mediaUrl both return staticUrl, so they switch between the same two hosts.
     */
    val cdnUrl: String get() = staticUrl

    val mediaUrl: String get() = staticUrl

    val storageUrl: String get() = s3BucketUrl

    /**
     * uploadsBucket and defaultBucket() return uploadBucket, and uploadedFilesUrl() returns
     * uploadUrl. It therefore throws in the same case as uploadUrl, when the region has no format.
     */
    val uploadsBucket: String get() = uploadBucket

    fun defaultBucket(): String = uploadBucket

    fun uploadedFilesUrl(): String = uploadUrl

    /** The region whose bucket url format uploads use, as in [uploadUrl]. */
    fun defaultBucketRootFolder(): String = uploadRegion

    /**
     * Returns oneDayMillis, 86,400,000.
     */
    val dayMillis: Long get() = oneDayMillis

    /** The app's own company: its format sections come with the root industries. */
    const val mainCompanyId: Long = 1L

    /**
     * Ids of the business card parent formats, by which white-label apps know them ("format_ids" of the business
     * card app in the "micro_apps" config); empty when the config names none.
     */
    val businessCardFormatIds: List<Long>
        get() = Dorderio.pushData?.optJSONObject("micro_apps")?.optJSONObject("bizc")?.optJSONArray("format_ids")
            ?.let { ids -> List(ids.length()) { ids.optLong(it) } } ?: emptyList()

    /** How long stored format sections are used before they are fetched again. */
    val formatsCacheLifetime: Long = TimeUnit.HOURS.toMillis(1)

    /**
     * A getter despite its constant-style name. It is not a const, so it cannot be used where a
     * compile-time constant is needed. It returns weeklyPlanId, which was fixed at initialisation.
     */
    val WEEKLY_PLAN_ID: String get() = weeklyPlanId

    /**
     * These three return smallLimit, mediumLimit and largeLimit, so the defaults follow
     * isBrandVariant as it was at initialisation.
     */
    val DEFAULT_SMALL_CREDIT_PACK_AMOUNT: Int get() = smallLimit

    val DEFAULT_MEDIUM_CREDIT_PACK_AMOUNT: Int get() = mediumLimit

    val DEFAULT_LARGE_CREDIT_PACK_AMOUNT: Int get() = largeLimit

    /**
     * Taken from BuildConfig, so it is the application id the build was made with.
     */
    fun defaultAppPackage(): String = BuildConfig.APPLICATION_ID

    fun supportEmail(): String = SupportContact.email

    /** Seconds the home screen waits before it invites a plan owner to share the plan with the team. */
    fun inviteDelaySeconds(): Long = Dorderio.config?.optJSONObject("team")?.optLong("invite_delay_seconds", 5L) ?: 5L

    /** The name support is contacted under. */
    val supportTeamName: String get() = SupportContact.contactName()
}

/** The server environment settings under the name the settings screen uses for [AppConfig]. */
typealias ServerEnv = AppConfig

/** The server environment flags under the name the print payment screen uses for [AppConfig]. */
typealias Server = AppConfig
