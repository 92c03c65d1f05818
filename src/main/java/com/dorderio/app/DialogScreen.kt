/*
 * Maps each dialog key to the fully qualified name of its fragment class, and create() builds the
 * fragment from that string through instantiate, so the classes are tied in by name, not by
 * import. Moving or renaming a dialog class means editing its string here, since no build step
 * checks it; a wrong string shows only when that dialog is created. A null class name makes
 * create() throw UnsupportedOperationException. The ordinal doubles as the ScreenItem index.
 */
package com.dorderio.app

import com.dorderio.core.base.ScreenItem
import com.dorderio.core.fragment.DialogScreenFragment

/**
 * The keys to the app's dialog screens: each value creates its dialog fragment.
 */
enum class DialogScreen(private val fragmentClass: String?) : ScreenItem {
    /**
     * The entries run in alphabetical order of key, and index is the ordinal, so inserting a value
     * anywhere but the end shifts the index of every value after it, and an index kept from before
     * then refers to another dialog.
     */
    ADDRESS_PICKER("com.dorderio.app.widget.AddressPicker"),
    ADD_FORMAT("com.dorderio.app.fragments.create.AddFormatDialog"),
    AI_CREDITS("com.dorderio.app.utilities.AiCredits"),
    BOARD_PICKER("com.dorderio.app.widget.BoardPicker"),
    BUSINESS_CATEGORY_PICKER("com.dorderio.app.widget.BusinessCategoryPicker"),
    BUSINESS_UNLOCKED("com.dorderio.app.fragments.tour.BusinessUnlocked"),
    COLOR_EDITOR("com.dorderio.app.fragments.ColorEditor"),
    COUNTRY_PICKER("com.dorderio.app.widget.CountryPicker"),
    /**
     * The key and the class name differ here, as for FONT_SOURCES and
     * SETUP_PLACEHOLDERS_BACKGROUNDS, so find a dialog by its string, not by its key.
     */
    CREATE_NEW("com.dorderio.app.widget.CreateProjectOptions"),
    CREATE_PICKER("com.dorderio.app.widget.CreatePicker"),
    CREDIT_REWARD("com.dorderio.app.fragments.tour.CreditRewardDialog"),
    CUSTOM_FORMAT("com.dorderio.app.fragments.create.CustomFormatDialog"),
    DATE_TIME_PICKER("com.dorderio.app.fragments.DateTimePicker"),
    FIELD_OPTIONS("com.dorderio.app.fragments.tour.FieldOptions"),
    FILE_PICKER("com.dorderio.app.widget.FilePicker"),
    FONT_SOURCES("com.dorderio.app.widget.GoogleFontPicker"),
    IMAGE_VIEWER("com.dorderio.app.fragments.create.ImageViewer"),
    LANGUAGE_PICKER("com.dorderio.app.widget.LanguagePicker"),
    LOGO_OPTIONS("com.dorderio.app.fragments.create.LogoOptions"),
    PAYMENT_METHODS("com.dorderio.app.widget.PaymentMethodPicker"),
    PROJECT_PAGES_PICKER("com.dorderio.app.widget.ProjectPagesPicker"),
    RATE_APP("com.dorderio.app.fragments.tour.RateAppDialog"),
    REFERRAL("com.dorderio.app.utilities.Referral"),
    SCHEDULED_POST_OPTIONS("com.dorderio.app.widget.ScheduledPostOptions"),
    SEARCH_LOGO("com.dorderio.app.fragments.businesscard.dialog.SearchLogo"),
    SETUP_APP_THEME("com.dorderio.app.fragments.tour.SetupAppTheme"),
    SETUP_BUSINESS("com.dorderio.app.fragments.tour.SetupBusiness"),
    SETUP_EMAIL_VALIDATED("com.dorderio.app.fragments.tour.SetupEmailValidated"),
    SETUP_EMAIL_VALIDATION("com.dorderio.app.fragments.tour.SetupEmailValidation"),
    SETUP_FORMATS("com.dorderio.app.fragments.tour.SetupFormats"),
    SETUP_LEAD("com.dorderio.app.fragments.tour.SetupLead"),
    /**
     * This key sits with the SETUP_PLACEHOLDERS_ group while its class is named for backgrounds,
     * not for a placeholder setup step.
     */
    SETUP_PLACEHOLDERS_BACKGROUNDS("com.dorderio.app.fragments.tour.BrandKitBackgroundsDialog"),
    SETUP_PLACEHOLDERS_COMPANY("com.dorderio.app.fragments.tour.SetupPlaceholdersCompany"),
    SETUP_PLACEHOLDERS_CONTACT("com.dorderio.app.fragments.tour.SetupPlaceholdersContact"),
    SETUP_PLACEHOLDERS_ICONS("com.dorderio.app.fragments.tour.SetupPlaceholdersIcons"),
    SETUP_PLACEHOLDERS_IMAGES("com.dorderio.app.fragments.tour.SetupPlaceholderImages"),
    SETUP_PLACEHOLDERS_LOGOS("com.dorderio.app.fragments.tour.SetupPlaceholderLogos"),
    SETUP_PROJECTS("com.dorderio.app.fragments.tour.SetupProjects"),
    SETUP_TEMPLATES_UNLOCKED("com.dorderio.app.fragments.tour.SetupTemplatesUnlocked"),
    SETUP_USER_TYPE("com.dorderio.app.fragments.tour.SetupUserType"),
    SETUP_WELCOME("com.dorderio.app.fragments.tour.SetupWelcome"),
    SHARE_CARD("com.dorderio.app.fragments.businesscard.dialog.ShareCard"),
    SUCCESS("com.dorderio.app.fragments.tour.SuccessDialog"),
    TEMPLATE_PLACEHOLDERS_WARNING("com.dorderio.app.widget.TemplatePlaceholdersWarning"),
    UNIT_FILTER_PICKER("com.dorderio.app.widget.UnitFilterPicker"),
    USER_OPTIONS("com.dorderio.app.widget.UserOptions"),
    VIDEO_PART_OPTIONS("com.dorderio.app.widget.VideoPartOptions"),
    WHATS_NEW_IN_RELEASE("com.dorderio.app.widget.WhatsNewInRelease");

    /**
     * The index is the declaration position: ADDRESS_PICKER is 0 and WHATS_NEW_IN_RELEASE, the
     * 48th value, is 47.
     */
    override val index: Int
        get() = ordinal

    /**
     * Values whose dialog class is not in this tree (null) or not in this build cannot be shown.
     */
    override fun create(): DialogScreenFragment =
        fragmentClass?.let { instantiate<DialogScreenFragment>(it) } ?: throw UnsupportedOperationException("Dialog $name is not available in this build")
}
