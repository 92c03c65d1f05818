package com.dorderio.app

import android.content.Intent
import com.dorderio.app.activity.main.IntroTour
import com.dorderio.app.activity.main.UpgradeTour
import com.dorderio.app.fragments.BlankFragment
import com.dorderio.app.fragments.ColorsFragment
import com.dorderio.app.fragments.CommunityFragment
import com.dorderio.app.fragments.ConvertFiles
import com.dorderio.app.fragments.CreditPacks
import com.dorderio.app.fragments.CustomColorPicker
import com.dorderio.app.fragments.DesktopFeatures
import com.dorderio.app.fragments.ExploreProjects
import com.dorderio.app.fragments.FriendProjects
import com.dorderio.app.fragments.FriendsProjects
import com.dorderio.app.fragments.HelpCenter
import com.dorderio.app.fragments.HomeTools
import com.dorderio.app.fragments.OAuth2
import com.dorderio.app.fragments.OpenSourceLicenses
import com.dorderio.app.fragments.Placeholders
import com.dorderio.app.fragments.ProjectFolders
import com.dorderio.app.fragments.QrCode
import com.dorderio.app.fragments.QuickBooksFragment
import com.dorderio.app.fragments.Schedule
import com.dorderio.app.fragments.SimpleWeb
import com.dorderio.app.fragments.SsoLogInFragment
import com.dorderio.app.fragments.Team
import com.dorderio.app.fragments.UpdateWorkspace
import com.dorderio.app.fragments.UpgradeBusinessAsMember
import com.dorderio.app.fragments.UpgradeCarousel
import com.dorderio.app.fragments.UserPdfs
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.fragments.UserVideos
import com.dorderio.app.fragments.businesscard.main.DigitalCards
import com.dorderio.app.fragments.businesscard.main.PreviewCard
import com.dorderio.app.fragments.businesscard.tour.CoverImageOnboardingFragment
import com.dorderio.app.fragments.businesscard.tour.OnboardingCompanyFragment
import com.dorderio.app.fragments.businesscard.tour.OnboardingContactFragment
import com.dorderio.app.fragments.businesscard.tour.OnboardingLogoFragment
import com.dorderio.app.fragments.businesscard.tour.OnboardingNameFragment
import com.dorderio.app.fragments.businesscard.tour.OnboardingPhotoFragment
import com.dorderio.app.fragments.create.AllTemplates
import com.dorderio.app.fragments.create.Create
import com.dorderio.app.fragments.create.FacebookAlbumPicker
import com.dorderio.app.fragments.create.FacebookPhotoPicker
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.fragments.create.Formats
import com.dorderio.app.fragments.create.Home
import com.dorderio.app.fragments.create.InstagramPhotoPicker
import com.dorderio.app.fragments.create.Mls
import com.dorderio.app.fragments.create.PlatformPhotoPicker
import com.dorderio.app.fragments.create.VideoTransitionPicker
import com.dorderio.app.fragments.create.ViewerOverview
import com.dorderio.app.fragments.create.ViewerPage
import com.dorderio.app.fragments.editor.AudioParts
import com.dorderio.app.fragments.editor.BackgroundPicker
import com.dorderio.app.fragments.editor.DeviceAudioPicker
import com.dorderio.app.fragments.editor.DevicePhotoPicker
import com.dorderio.app.fragments.editor.DeviceVideoPicker
import com.dorderio.app.fragments.editor.ElementPickerFragment
import com.dorderio.app.fragments.editor.FormatSelection
import com.dorderio.app.fragments.editor.MlsPhotoPicker
import com.dorderio.app.fragments.editor.MlsTextPicker
import com.dorderio.app.fragments.editor.OnlineElementPicker
import com.dorderio.app.fragments.editor.PageOrder
import com.dorderio.app.fragments.editor.PullOutAiText
import com.dorderio.app.fragments.editor.PullOutAnimations
import com.dorderio.app.fragments.editor.PullOutAudioManager
import com.dorderio.app.fragments.editor.PullOutFontPicker
import com.dorderio.app.fragments.editor.PullOutHistory
import com.dorderio.app.fragments.editor.PullOutMediaLicensePayment
import com.dorderio.app.fragments.editor.PullOutPageOrder
import com.dorderio.app.fragments.editor.PullOutPartOrder
import com.dorderio.app.fragments.editor.PullOutPhotoPicker
import com.dorderio.app.fragments.editor.PullOutTextEditor
import com.dorderio.app.fragments.editor.PullOutTextPicker
import com.dorderio.app.fragments.editor.PullOutVideoPicker
import com.dorderio.app.fragments.editor.RestrictedPicker
import com.dorderio.app.fragments.editor.ShapePicker
import com.dorderio.app.fragments.editor.SimpleEditor
import com.dorderio.app.fragments.editor.StickerPicker
import com.dorderio.app.fragments.editor.TextBannerPicker
import com.dorderio.app.fragments.editor.VideoPartOrder
import com.dorderio.app.fragments.library.BrandAssets
import com.dorderio.app.fragments.library.BrandKit
import com.dorderio.app.fragments.library.BrandKitColors
import com.dorderio.app.fragments.library.BrandKitFields
import com.dorderio.app.fragments.library.BrandKitFolders
import com.dorderio.app.fragments.library.BrandKitIcons
import com.dorderio.app.fragments.library.BrandKitLogos
import com.dorderio.app.fragments.library.BrandKitTexts
import com.dorderio.app.fragments.library.BrandKitVideos
import com.dorderio.app.fragments.library.DiscoverImages
import com.dorderio.app.fragments.template.Templates
import com.dorderio.app.fragments.tour.AppReviewTour
import com.dorderio.app.fragments.tour.BannerCarousel
import com.dorderio.app.fragments.tour.BannerTourAiImage
import com.dorderio.app.fragments.tour.BannerTourAiLogo
import com.dorderio.app.fragments.tour.BannerTourAiWriteFragment
import com.dorderio.app.fragments.tour.BannerTourAnimationFragment
import com.dorderio.app.fragments.tour.BannerTourBusinessTemplates
import com.dorderio.app.fragments.tour.BannerTourConvert
import com.dorderio.app.fragments.tour.BannerTourCustomizationTrial
import com.dorderio.app.fragments.tour.BannerTourDigitalCard
import com.dorderio.app.fragments.tour.BannerTourFluer
import com.dorderio.app.fragments.tour.BannerTourImages
import com.dorderio.app.fragments.tour.BannerTourUpgrade
import com.dorderio.app.fragments.tour.BrandKitCompanyCategory
import com.dorderio.app.fragments.tour.BrandKitCompanyDetailsFragment
import com.dorderio.app.fragments.tour.BrandKitLibrarySetup
import com.dorderio.app.fragments.tour.BrandKitWelcome
import com.dorderio.app.fragments.tour.BusinessCardIntro
import com.dorderio.app.fragments.tour.BusinessOnboardingEmployees
import com.dorderio.app.fragments.tour.BusinessOnboardingIntro
import com.dorderio.app.fragments.tour.BusinessOnboardingProgress
import com.dorderio.app.fragments.tour.BusinessOnboardingSetupIndustry
import com.dorderio.app.fragments.tour.DigitalCard
import com.dorderio.app.fragments.tour.FormatSetupPage
import com.dorderio.app.fragments.tour.KnowzBannerFragment
import com.dorderio.app.fragments.tour.LogoCreator
import com.dorderio.app.fragments.tour.MoreAppsTour
import com.dorderio.app.fragments.tour.OnboardingWelcome
import com.dorderio.app.fragments.tour.PdfEditorBannerFragment
import com.dorderio.app.fragments.tour.SetupScreenBusiness
import com.dorderio.app.fragments.tour.SetupScreenEmployees
import com.dorderio.app.fragments.tour.SetupScreenPdfTools
import com.dorderio.app.fragments.tour.SetupScreenPdfUserType
import com.dorderio.app.fragments.tour.SetupScreenProjects
import com.dorderio.app.fragments.tour.SetupScreenUserType
import com.dorderio.app.fragments.tour.ShareBannerFragment
import com.dorderio.app.fragments.tour.TourBannerAnnotation
import com.dorderio.app.fragments.tour.TourBannerAutomation
import com.dorderio.app.fragments.tour.TourBannerBackgroundRemover
import com.dorderio.app.fragments.tour.TourBannerFontsFragment
import com.dorderio.app.fragments.tour.TourBannerVideoEditorFragment
import com.dorderio.app.widget.BusinessLogos
import com.dorderio.app.widget.NetworkPicker
import com.dorderio.app.widget.ScheduledTimes
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.fragment.ScreenFragment
import java.util.Locale

/**
 * The keys to the app's screens: each value creates its screen fragment. [index] is the value's
 * position, which [ScreenDescriptor.toIntent] stores and the screen registry reads back.
 *
 * Values whose fragment class is not in this tree (factory null) create a [BlankFragment].
 */
enum class Screen(private val factory: (() -> ScreenFragment)?) : ScreenDescriptor {
    ALL_TEMPLATES({ AllTemplates() }),
    AUDIO_PARTS({ AudioParts() }),
    BACKGROUND_PICKER({ BackgroundPicker() }),
    BANNER_CAROUSEL({ BannerCarousel() }),
    BLANK({ BlankFragment() }),
    BRAND_ASSETS({ BrandAssets() }),
    BRAND_KIT({ BrandKit() }),
    BRAND_KIT_CATEGORY({ BrandKitCompanyCategory() }),
    BRAND_KIT_COLORS({ BrandKitColors() }),
    BRAND_KIT_DETAILS({ BrandKitCompanyDetailsFragment() }),
    BRAND_KIT_FIELDS({ BrandKitFields() }),
    BRAND_KIT_FOLDERS({ BrandKitFolders() }),
    BRAND_KIT_ICONS({ BrandKitIcons() }),
    BRAND_KIT_IMAGES(null),
    BRAND_KIT_LIBRARY({ BrandKitLibrarySetup() }),
    BRAND_KIT_LOGOS({ BrandKitLogos() }),
    BRAND_KIT_TEXTS({ BrandKitTexts() }),
    BRAND_KIT_VIDEOS({ BrandKitVideos() }),
    BRAND_KIT_WELCOME({ BrandKitWelcome() }),
    BUSINESS_CARD_INTRO({ BusinessCardIntro() }),
    BUSINESS_LOGOS({ BusinessLogos() }),
    BUSINESS_ONBOARDING_EMPLOYEES({ BusinessOnboardingEmployees() }),
    BUSINESS_ONBOARDING_INTRO({ BusinessOnboardingIntro() }),
    BUSINESS_ONBOARDING_PROGRESS({ BusinessOnboardingProgress() }),
    BUSINESS_ONBOARDING_SETUP_INDUSTRY({ BusinessOnboardingSetupIndustry() }),
    CARD_ONBOARDING_COMPANY({ OnboardingCompanyFragment() }),
    CARD_ONBOARDING_CONTACT({ OnboardingContactFragment() }),
    CARD_ONBOARDING_COVER_IMAGE({ CoverImageOnboardingFragment() }),
    CARD_ONBOARDING_LOGO({ OnboardingLogoFragment() }),
    CARD_ONBOARDING_NAME({ OnboardingNameFragment() }),
    CARD_ONBOARDING_PHOTO({ OnboardingPhotoFragment() }),
    CARD_PREVIEW({ PreviewCard() }),
    CARD_TYPE_SETUP(null),
    COLORS({ ColorsFragment() }),
    COMMUNITY({ CommunityFragment() }),
    CONVERT({ ConvertFiles() }),
    CREATE({ Create() }),
    CREATE_CARD(null),
    CREDIT_PACKS({ CreditPacks() }),
    CUSTOM_COLOR_PICKER({ CustomColorPicker() }),
    DESKTOP_FEATURES({ DesktopFeatures() }),
    DEVICE_AUDIO_PICKER({ DeviceAudioPicker() }),
    DEVICE_PHOTO_PICKER({ DevicePhotoPicker() }),
    DEVICE_VIDEO_PICKER({ DeviceVideoPicker() }),
    DIGITAL_CARD({ DigitalCard() }),
    DIGITAL_CARDS({ DigitalCards() }),
    EDIT_CARD(null),
    EXPLORE_PROJECTS({ ExploreProjects() }),
    EXPORT_OPTIONS(null),
    EXPORT_OVERVIEW(null),
    FACEBOOK_ALBUM_PICKER({ FacebookAlbumPicker() }),
    FACEBOOK_PHOTO_PICKER({ FacebookPhotoPicker() }),
    FONT_PICKER(null),
    FORMATS({ Formats() }),
    FORMAT_ORDER({ FormatOrder() }),
    FORMAT_SELECTION({ FormatSelection() }),
    FORMAT_SETUP_PAGE({ FormatSetupPage() }),
    FRIENDS_PROJECTS({ FriendsProjects() }),
    FRIEND_PROJECTS({ FriendProjects() }),
    GENERATED_TEMPLATES(null),
    GRID_TEMPLATES(null),
    HELP_CENTER({ HelpCenter() }),
    HOME({ Home() }),
    HOME_TOOLS({ HomeTools() }),
    IMAGES({ DiscoverImages() }),
    INSTAGRAM_PHOTO_PICKER({ InstagramPhotoPicker() }),
    LAYERS(null),
    LOGO_CREATOR({ LogoCreator() }),
    MEDIA_SOURCE_PICKER(null),
    MLS({ Mls() }),
    MLS_PHOTO_PICKER({ MlsPhotoPicker() }),
    MLS_TEXT_PICKER({ MlsTextPicker() }),
    MORE(null),
    NETWORK_PICKER({ NetworkPicker() }),
    OAUTH2({ OAuth2() }),
    ONBOARDING_WELCOME({ OnboardingWelcome() }),
    ONLINE_ELEMENT_PICKER({ OnlineElementPicker() }),
    ONLINE_PHOTO_PICKER(null),
    OPEN_SOURCE_LICENSES({ OpenSourceLicenses() }),
    PAGE_ORDER({ PageOrder() }),
    PLACEHOLDERS({ Placeholders() }),
    PLATFORM_PHOTO_PICKER({ PlatformPhotoPicker() }),
    PROJECT_FOLDERS({ ProjectFolders() }),
    PULL_OUT_AI_TEXT({ PullOutAiText() }),
    PULL_OUT_ANIMATIONS({ PullOutAnimations() }),
    PULL_OUT_AUDIO_MANAGER({ PullOutAudioManager() }),
    PULL_OUT_COLOR_PICKER(null),
    PULL_OUT_ELEMENT_PICKER({ ElementPickerFragment() }),
    PULL_OUT_FONT_PICKER({ PullOutFontPicker() }),
    PULL_OUT_HISTORY({ PullOutHistory() }),
    PULL_OUT_MEDIA_LICENSE_PAYMENT({ PullOutMediaLicensePayment() }),
    PULL_OUT_PAGE_ORDER({ PullOutPageOrder() }),
    PULL_OUT_PART_ORDER({ PullOutPartOrder() }),
    PULL_OUT_PHOTO_PICKER({ PullOutPhotoPicker() }),
    PULL_OUT_TEXT_EDITOR({ PullOutTextEditor() }),
    PULL_OUT_TEXT_PICKER({ PullOutTextPicker() }),
    PULL_OUT_VIDEO_PICKER({ PullOutVideoPicker() }),
    QR_CODE({ QrCode() }),
    QUICK_BOOKS({ QuickBooksFragment() }),
    RESTRICTED_PICKER({ RestrictedPicker() }),
    SCHEDULE({ Schedule() }),
    SCHEDULED_TIMES({ ScheduledTimes() }),
    SETUP_BUSINESS({ SetupScreenBusiness() }),
    SETUP_EMPLOYEES({ SetupScreenEmployees() }),
    SETUP_PDF_TOOLS({ SetupScreenPdfTools() }),
    SETUP_PDF_USER_TYPE({ SetupScreenPdfUserType() }),
    SETUP_PROJECTS({ SetupScreenProjects() }),
    SETUP_USER_TYPE({ SetupScreenUserType() }),
    SHAPE_PICKER({ ShapePicker() }),
    SIMPLE_EDITOR({ SimpleEditor() }),
    SSO_LOG_IN({ SsoLogInFragment() }),
    STICKER_PICKER({ StickerPicker() }),
    TEAM({ Team() }),
    TEMPLATES({ Templates() }),
    TEMPLATE_PLACEHOLDER_FILLER(null),
    TEXT_BANNER_PICKER({ TextBannerPicker() }),
    TOUR_APP_REVIEW({ AppReviewTour() }),
    TOUR_BANNER_AI_IMAGE({ BannerTourAiImage() }),
    TOUR_BANNER_AI_LOGO({ BannerTourAiLogo() }),
    TOUR_BANNER_AI_WRITE({ BannerTourAiWriteFragment() }),
    TOUR_BANNER_ANIMATION({ BannerTourAnimationFragment() }),
    TOUR_BANNER_ANNOTATION({ TourBannerAnnotation() }),
    TOUR_BANNER_AUTOMATION({ TourBannerAutomation() }),
    TOUR_BANNER_BACKGROUND_REMOVER({ TourBannerBackgroundRemover() }),
    TOUR_BANNER_BUSINESS_TEMPLATES({ BannerTourBusinessTemplates() }),
    TOUR_BANNER_CONVERT({ BannerTourConvert() }),
    TOUR_BANNER_CUSTOMIZATION_TRIAL({ BannerTourCustomizationTrial() }),
    TOUR_BANNER_DIGITAL_CARD({ BannerTourDigitalCard() }),
    TOUR_BANNER_FLUER({ BannerTourFluer() }),
    TOUR_BANNER_FONTS({ TourBannerFontsFragment() }),
    TOUR_BANNER_IMAGES({ BannerTourImages() }),
    TOUR_BANNER_KNOWZ({ KnowzBannerFragment() }),
    TOUR_BANNER_PDF_EDITOR({ PdfEditorBannerFragment() }),
    TOUR_BANNER_SHARE({ ShareBannerFragment() }),
    TOUR_BANNER_UPGRADE({ BannerTourUpgrade() }),
    TOUR_BANNER_VIDEO_EDITOR({ TourBannerVideoEditorFragment() }),
    TOUR_INTRO({ IntroTour() }),
    TOUR_MORE_APPS({ MoreAppsTour() }),
    TOUR_UPGRADE({ UpgradeTour() }),
    UPDATE_WORKSPACE({ UpdateWorkspace() }),
    UPGRADE_BUSINESS_AS_MEMBER({ UpgradeBusinessAsMember() }),
    UPGRADE_CAROUSEL({ UpgradeCarousel() }),
    USER_PDFS({ UserPdfs() }),
    USER_PROJECTS({ UserProjects() }),
    USER_VIDEOS({ UserVideos() }),
    VIDEO_PART_ORDER({ VideoPartOrder() }),
    VIDEO_TRANSITION_PICKER({ VideoTransitionPicker() }),
    VIEWER_OVERVIEW({ ViewerOverview() }),
    VIEWER_PAGE({ ViewerPage() }),
    WEB({ SimpleWeb() });

    override val index: Int
        get() = ordinal

    override fun create(): ScreenFragment = factory?.invoke() ?: BlankFragment()

    /** Lower-case name, used in cache and pagination keys, e.g. "user_projects". */
    val key: String
        get() = name.lowercase(Locale.ROOT)

    val screenKey: String
        get() = key

    val tag: String
        get() = key

    val identifier: String
        get() = key

    /** An intent that carries this screen; callers set the target class. */
    val intent: Intent
        get() = toIntent()

    fun createIntent(): Intent = toIntent()
}
