/*
 * Maps every app screen to the class name of its fragment and builds that fragment on demand by
 * reflection, so this enum needs no compile-time link to any screen class. create() passes the
 * name to instantiate(), and a null name or a class not found both fall back to a BlankFragment.
 * index is the ordinal, so the order of the values is part of what a stored intent means. key and
 * its aliases (screenKey, tag, identifier) all derive from the lower-cased value name, and intent
 * and createIntent() both delegate to ScreenDescriptor.toIntent().
 */
package com.dorderio.app

import android.content.Intent
import com.dorderio.app.fragments.BlankFragment
import com.dorderio.core.base.ScreenDescriptor
import com.dorderio.core.fragment.ScreenFragment
import java.util.Locale

/**
 * The keys to the app's screens: each value creates its screen fragment. [index] is the value's
 * position, which [ScreenDescriptor.toIntent] stores and the screen registry reads back.
 *
 * Each value names its fragment class, created by name so that the screens stay independent of each other;
 * values whose fragment class is not in this tree (null) or not in this build create a [BlankFragment].
 */
enum class Screen(private val fragmentClass: String?) : ScreenDescriptor {
    /**
     * Values are listed alphabetically, and that order sets each ordinal: ALL_TEMPLATES is 0 and
     * AUDIO_PARTS is 1. Inserting a new value ahead of others raises the index of every later
     * value by one.
     */
    ALL_TEMPLATES("com.dorderio.app.fragments.create.AllTemplates"),
    AUDIO_PARTS("com.dorderio.app.fragments.editor.AudioParts"),
    BACKGROUND_PICKER("com.dorderio.app.fragments.editor.BackgroundPicker"),
    BANNER_CAROUSEL("com.dorderio.app.fragments.tour.BannerCarousel"),
    /**
     * BLANK names BlankFragment itself, so it is built by reflection and gives the same kind of
     * fragment as the fallback in create().
     */
    BLANK("com.dorderio.app.fragments.BlankFragment"),
    BRAND_ASSETS("com.dorderio.app.fragments.library.BrandAssets"),
    BRAND_KIT("com.dorderio.app.fragments.library.BrandKit"),
    BRAND_KIT_CATEGORY("com.dorderio.app.fragments.tour.BrandKitCompanyCategory"),
    BRAND_KIT_COLORS("com.dorderio.app.fragments.library.BrandKitColors"),
    BRAND_KIT_DETAILS("com.dorderio.app.fragments.tour.BrandKitCompanyDetailsFragment"),
    BRAND_KIT_FIELDS("com.dorderio.app.fragments.library.BrandKitFields"),
    BRAND_KIT_FOLDERS("com.dorderio.app.fragments.library.BrandKitFolders"),
    BRAND_KIT_ICONS("com.dorderio.app.fragments.library.BrandKitIcons"),
    BRAND_KIT_IMAGES("com.dorderio.app.fragments.library.BrandKitImages"),
    BRAND_KIT_LIBRARY("com.dorderio.app.fragments.tour.BrandKitLibrarySetup"),
    BRAND_KIT_LOGOS("com.dorderio.app.fragments.library.BrandKitLogos"),
    BRAND_KIT_TEXTS("com.dorderio.app.fragments.library.BrandKitTexts"),
    BRAND_KIT_VIDEOS("com.dorderio.app.fragments.library.BrandKitVideos"),
    BRAND_KIT_WELCOME("com.dorderio.app.fragments.tour.BrandKitWelcome"),
    BUSINESS_CARD_INTRO("com.dorderio.app.fragments.tour.BusinessCardIntro"),
    /**
     * Every named class must be a ScreenFragment with a no-argument constructor, whatever package
     * it sits in, as here under widget. create() casts the reflected instance to ScreenFragment,
     * so any other type fails with a ClassCastException.
     */
    BUSINESS_LOGOS("com.dorderio.app.widget.BusinessLogos"),
    BUSINESS_ONBOARDING_EMPLOYEES("com.dorderio.app.fragments.tour.BusinessOnboardingEmployees"),
    BUSINESS_ONBOARDING_INTRO("com.dorderio.app.fragments.tour.BusinessOnboardingIntro"),
    BUSINESS_ONBOARDING_PROGRESS("com.dorderio.app.fragments.tour.BusinessOnboardingProgress"),
    BUSINESS_ONBOARDING_SETUP_INDUSTRY("com.dorderio.app.fragments.tour.BusinessOnboardingSetupIndustry"),
    CARD_ONBOARDING_COMPANY("com.dorderio.app.fragments.businesscard.tour.OnboardingCompanyFragment"),
    CARD_ONBOARDING_CONTACT("com.dorderio.app.fragments.businesscard.tour.OnboardingContactFragment"),
    CARD_ONBOARDING_COVER_IMAGE("com.dorderio.app.fragments.businesscard.tour.CoverImageOnboardingFragment"),
    CARD_ONBOARDING_LOGO("com.dorderio.app.fragments.businesscard.tour.OnboardingLogoFragment"),
    CARD_ONBOARDING_NAME("com.dorderio.app.fragments.businesscard.tour.OnboardingNameFragment"),
    CARD_ONBOARDING_PHOTO("com.dorderio.app.fragments.businesscard.tour.OnboardingPhotoFragment"),
    CARD_PREVIEW("com.dorderio.app.fragments.businesscard.main.PreviewCard"),
    CARD_TYPE_SETUP("com.dorderio.app.fragments.businesscard.tour.CardTypeFragment"),
    COLORS("com.dorderio.app.fragments.ColorsFragment"),
    COMMUNITY("com.dorderio.app.fragments.CommunityFragment"),
    CONVERT("com.dorderio.app.fragments.ConvertFiles"),
    CREATE("com.dorderio.app.fragments.create.Create"),
    CREATE_CARD("com.dorderio.app.fragments.businesscard.tour.CreateCardFragment"),
    CREDIT_PACKS("com.dorderio.app.fragments.CreditPacks"),
    CUSTOM_COLOR_PICKER("com.dorderio.app.fragments.CustomColorPicker"),
    DESKTOP_FEATURES("com.dorderio.app.fragments.DesktopFeatures"),
    DEVICE_AUDIO_PICKER("com.dorderio.app.fragments.editor.DeviceAudioPicker"),
    DEVICE_PHOTO_PICKER("com.dorderio.app.fragments.editor.DevicePhotoPicker"),
    DEVICE_VIDEO_PICKER("com.dorderio.app.fragments.editor.DeviceVideoPicker"),
    DIGITAL_CARD("com.dorderio.app.fragments.tour.DigitalCard"),
    DIGITAL_CARDS("com.dorderio.app.fragments.businesscard.main.DigitalCards"),
    EDIT_CARD("com.dorderio.app.fragments.businesscard.main.EditCard"),
    EXPLORE_PROJECTS("com.dorderio.app.fragments.ExploreProjects"),
    EXPORT_OPTIONS("com.dorderio.app.fragments.ExportOptions"),
    EXPORT_OVERVIEW("com.dorderio.app.fragments.ExportOverview"),
    FACEBOOK_ALBUM_PICKER("com.dorderio.app.fragments.create.FacebookAlbumPicker"),
    FACEBOOK_PHOTO_PICKER("com.dorderio.app.fragments.create.FacebookPhotoPicker"),
    FONT_PICKER("com.dorderio.app.fragments.editor.FontPicker"),
    FORMATS("com.dorderio.app.fragments.create.Formats"),
    FORMAT_ORDER("com.dorderio.app.fragments.create.FormatOrder"),
    FORMAT_SELECTION("com.dorderio.app.fragments.editor.FormatSelection"),
    FORMAT_SETUP_PAGE("com.dorderio.app.fragments.tour.FormatSetupPage"),
    FRIENDS_PROJECTS("com.dorderio.app.fragments.FriendsProjects"),
    FRIEND_PROJECTS("com.dorderio.app.fragments.FriendProjects"),
    GENERATED_TEMPLATES("com.dorderio.app.fragments.template.GeneratedTemplates"),
    GRID_TEMPLATES("com.dorderio.app.fragments.template.GridTemplates"),
    HELP_CENTER("com.dorderio.app.fragments.HelpCenter"),
    HOME("com.dorderio.app.fragments.create.Home"),
    HOME_TOOLS("com.dorderio.app.fragments.HomeTools"),
    IMAGES("com.dorderio.app.fragments.library.DiscoverImages"),
    INSTAGRAM_PHOTO_PICKER("com.dorderio.app.fragments.create.InstagramPhotoPicker"),
    LAYERS("com.dorderio.app.fragments.editor.Layers"),
    LOGO_CREATOR("com.dorderio.app.fragments.tour.LogoCreator"),
    MEDIA_SOURCE_PICKER("com.dorderio.app.fragments.create.MediaSourcePicker"),
    MLS("com.dorderio.app.fragments.create.Mls"),
    MLS_PHOTO_PICKER("com.dorderio.app.fragments.editor.MlsPhotoPicker"),
    MLS_TEXT_PICKER("com.dorderio.app.fragments.editor.MlsTextPicker"),
    /**
     * A null class name skips reflection: create() returns a new BlankFragment directly.
     */
    MORE(null),
    NETWORK_PICKER("com.dorderio.app.widget.NetworkPicker"),
    OAUTH2("com.dorderio.app.fragments.OAuth2"),
    ONBOARDING_WELCOME("com.dorderio.app.fragments.tour.OnboardingWelcome"),
    ONLINE_ELEMENT_PICKER("com.dorderio.app.fragments.editor.OnlineElementPicker"),
    ONLINE_PHOTO_PICKER("com.dorderio.app.fragments.create.OnlinePhotoPicker"),
    OPEN_SOURCE_LICENSES("com.dorderio.app.fragments.OpenSourceLicenses"),
    PAGE_ORDER("com.dorderio.app.fragments.editor.PageOrder"),
    PLACEHOLDERS("com.dorderio.app.fragments.Placeholders"),
    PLATFORM_PHOTO_PICKER("com.dorderio.app.fragments.create.PlatformPhotoPicker"),
    PROJECT_FOLDERS("com.dorderio.app.fragments.ProjectFolders"),
    PULL_OUT_AI_TEXT("com.dorderio.app.fragments.editor.PullOutAiText"),
    PULL_OUT_ANIMATIONS("com.dorderio.app.fragments.editor.PullOutAnimations"),
    PULL_OUT_AUDIO_MANAGER("com.dorderio.app.fragments.editor.PullOutAudioManager"),
    PULL_OUT_COLOR_PICKER("com.dorderio.app.fragments.editor.PullOutColorPicker"),
    PULL_OUT_ELEMENT_PICKER("com.dorderio.app.fragments.editor.ElementPickerFragment"),
    PULL_OUT_FONT_PICKER("com.dorderio.app.fragments.editor.PullOutFontPicker"),
    PULL_OUT_HISTORY("com.dorderio.app.fragments.editor.PullOutHistory"),
    PULL_OUT_MEDIA_LICENSE_PAYMENT("com.dorderio.app.fragments.editor.PullOutMediaLicensePayment"),
    PULL_OUT_PAGE_ORDER("com.dorderio.app.fragments.editor.PullOutPageOrder"),
    PULL_OUT_PART_ORDER("com.dorderio.app.fragments.editor.PullOutPartOrder"),
    PULL_OUT_PHOTO_PICKER("com.dorderio.app.fragments.editor.PullOutPhotoPicker"),
    PULL_OUT_TEXT_EDITOR("com.dorderio.app.fragments.editor.PullOutTextEditor"),
    PULL_OUT_TEXT_PICKER("com.dorderio.app.fragments.editor.PullOutTextPicker"),
    PULL_OUT_VIDEO_PICKER("com.dorderio.app.fragments.editor.PullOutVideoPicker"),
    QR_CODE("com.dorderio.app.fragments.QrCode"),
    QUICK_BOOKS("com.dorderio.app.fragments.QuickBooksFragment"),
    RESTRICTED_PICKER("com.dorderio.app.fragments.editor.RestrictedPicker"),
    SCHEDULE("com.dorderio.app.fragments.Schedule"),
    SCHEDULED_TIMES("com.dorderio.app.widget.ScheduledTimes"),
    SETUP_BUSINESS("com.dorderio.app.fragments.tour.SetupScreenBusiness"),
    SETUP_EMPLOYEES("com.dorderio.app.fragments.tour.SetupScreenEmployees"),
    SETUP_PDF_TOOLS("com.dorderio.app.fragments.tour.SetupScreenPdfTools"),
    SETUP_PDF_USER_TYPE("com.dorderio.app.fragments.tour.SetupScreenPdfUserType"),
    SETUP_PROJECTS("com.dorderio.app.fragments.tour.SetupScreenProjects"),
    SETUP_USER_TYPE("com.dorderio.app.fragments.tour.SetupScreenUserType"),
    SHAPE_PICKER("com.dorderio.app.fragments.editor.ShapePicker"),
    SIMPLE_EDITOR("com.dorderio.app.fragments.editor.SimpleEditor"),
    SSO_LOG_IN("com.dorderio.app.fragments.SsoLogInFragment"),
    STICKER_PICKER("com.dorderio.app.fragments.editor.StickerPicker"),
    TEAM("com.dorderio.app.fragments.Team"),
    TEMPLATES("com.dorderio.app.fragments.template.Templates"),
    TEMPLATE_PLACEHOLDER_FILLER("com.dorderio.app.fragments.create.TemplatePlaceholderFiller"),
    TEXT_BANNER_PICKER("com.dorderio.app.fragments.editor.TextBannerPicker"),
    TOUR_APP_REVIEW("com.dorderio.app.fragments.tour.AppReviewTour"),
    TOUR_BANNER_AI_IMAGE("com.dorderio.app.fragments.tour.BannerTourAiImage"),
    TOUR_BANNER_AI_LOGO("com.dorderio.app.fragments.tour.BannerTourAiLogo"),
    TOUR_BANNER_AI_WRITE("com.dorderio.app.fragments.tour.BannerTourAiWriteFragment"),
    TOUR_BANNER_ANIMATION("com.dorderio.app.fragments.tour.BannerTourAnimationFragment"),
    TOUR_BANNER_ANNOTATION("com.dorderio.app.fragments.tour.TourBannerAnnotation"),
    TOUR_BANNER_AUTOMATION("com.dorderio.app.fragments.tour.TourBannerAutomation"),
    TOUR_BANNER_BACKGROUND_REMOVER("com.dorderio.app.fragments.tour.TourBannerBackgroundRemover"),
    TOUR_BANNER_BUSINESS_TEMPLATES("com.dorderio.app.fragments.tour.BannerTourBusinessTemplates"),
    TOUR_BANNER_CONVERT("com.dorderio.app.fragments.tour.BannerTourConvert"),
    TOUR_BANNER_CUSTOMIZATION_TRIAL("com.dorderio.app.fragments.tour.BannerTourCustomizationTrial"),
    TOUR_BANNER_DIGITAL_CARD("com.dorderio.app.fragments.tour.BannerTourDigitalCard"),
    TOUR_BANNER_FLUER("com.dorderio.app.fragments.tour.BannerTourFluer"),
    TOUR_BANNER_FONTS("com.dorderio.app.fragments.tour.TourBannerFontsFragment"),
    TOUR_BANNER_IMAGES("com.dorderio.app.fragments.tour.BannerTourImages"),
    TOUR_BANNER_KNOWZ("com.dorderio.app.fragments.tour.KnowzBannerFragment"),
    TOUR_BANNER_PDF_EDITOR("com.dorderio.app.fragments.tour.PdfEditorBannerFragment"),
    TOUR_BANNER_SHARE("com.dorderio.app.fragments.tour.ShareBannerFragment"),
    TOUR_BANNER_UPGRADE("com.dorderio.app.fragments.tour.BannerTourUpgrade"),
    TOUR_BANNER_VIDEO_EDITOR("com.dorderio.app.fragments.tour.TourBannerVideoEditorFragment"),
    /**
     * This class sits in the activity.main package, yet it is still built through create() and so
     * must be a ScreenFragment.
     */
    TOUR_INTRO("com.dorderio.app.activity.main.IntroTour"),
    TOUR_MORE_APPS("com.dorderio.app.fragments.tour.MoreAppsTour"),
    TOUR_UPGRADE("com.dorderio.app.activity.main.UpgradeTour"),
    UPDATE_WORKSPACE("com.dorderio.app.fragments.UpdateWorkspace"),
    UPGRADE_BUSINESS_AS_MEMBER("com.dorderio.app.fragments.UpgradeBusinessAsMember"),
    UPGRADE_CAROUSEL("com.dorderio.app.fragments.UpgradeCarousel"),
    USER_PDFS("com.dorderio.app.fragments.UserPdfs"),
    USER_PROJECTS("com.dorderio.app.fragments.UserProjects"),
    USER_VIDEOS("com.dorderio.app.fragments.UserVideos"),
    VIDEO_PART_ORDER("com.dorderio.app.fragments.editor.VideoPartOrder"),
    VIDEO_TRANSITION_PICKER("com.dorderio.app.fragments.create.VideoTransitionPicker"),
    VIEWER_OVERVIEW("com.dorderio.app.fragments.create.ViewerOverview"),
    VIEWER_PAGE("com.dorderio.app.fragments.create.ViewerPage"),
    /**
     * The semicolon ends the value list; the members below apply to every value.
     */
    WEB("com.dorderio.app.fragments.SimpleWeb");

    /**
     * The ordinal serves as the persisted screen number. For example, HOME maps to whatever
     * position it holds in the list above, so renaming a value keeps its number but moving it does
     * not.
     */
    override val index: Int
        get() = ordinal

    /**
     * A non-null name is resolved through instantiate(). If that returns null because the class is
     * absent from the build, the Elvis operator falls back to BlankFragment. Example: MORE has no
     * name and gives a BlankFragment, while USER_PROJECTS gives a UserProjects instance when that
     * class is present.
     */
    override fun create(): ScreenFragment = fragmentClass?.let { instantiate<ScreenFragment>(it) } ?: BlankFragment()

    /** Lower-case name, used in cache and pagination keys, e.g. "user_projects". */
    val key: String
        get() = name.lowercase(Locale.ROOT)

    /**
     * screenKey returns the same string as key, for example "user_projects" for USER_PROJECTS.
     */
    val screenKey: String
        get() = key

    /**
     * tag is also equal to key, so a fragment tag and a cache key built from the same value always
     * match.
     */
    val tag: String
        get() = key

    /**
     * identifier is a third alias of key and adds no other rule.
     */
    val identifier: String
        get() = key

    /** An intent that carries this screen; callers set the target class. */
    val intent: Intent
        get() = toIntent()

    /**
     * createIntent() calls toIntent() on each call, exactly like the intent getter; callers must
     * still set the target class themselves.
     */
    fun createIntent(): Intent = toIntent()
}

/** Creates a fragment from its class name; null where the class is not in this build. */
internal fun <T> instantiate(className: String): T? = try {
    // T is erased at run time, so this cast checks nothing here. The real type check happens where
    // the caller receives the value, as in create(). The class needs a declared no-argument
    // constructor that is accessible from here, otherwise newInstance() fails.
    @Suppress("UNCHECKED_CAST")
    Class.forName(className).getDeclaredConstructor().newInstance() as T
} catch (e: ClassNotFoundException) {
    // Only a missing class maps to null. Other reflection failures propagate to the caller of
    // create() instead of falling back to BlankFragment: a missing no-argument constructor, an
    // inaccessible constructor, an abstract class, or an exception thrown by the constructor.
    null
}
