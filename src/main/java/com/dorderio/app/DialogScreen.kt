package com.dorderio.app

import com.dorderio.app.fragments.ColorEditor
import com.dorderio.app.fragments.DateTimePicker
import com.dorderio.app.fragments.businesscard.dialog.SearchLogo
import com.dorderio.app.fragments.businesscard.dialog.ShareCard
import com.dorderio.app.fragments.create.AddFormatDialog
import com.dorderio.app.fragments.create.CustomFormatDialog
import com.dorderio.app.fragments.create.ImageViewer
import com.dorderio.app.fragments.create.LogoOptions
import com.dorderio.app.fragments.tour.BrandKitBackgroundsDialog
import com.dorderio.app.fragments.tour.BusinessUnlocked
import com.dorderio.app.fragments.tour.CreditRewardDialog
import com.dorderio.app.fragments.tour.FieldOptions
import com.dorderio.app.fragments.tour.RateAppDialog
import com.dorderio.app.fragments.tour.SetupAppTheme
import com.dorderio.app.fragments.tour.SetupBusiness
import com.dorderio.app.fragments.tour.SetupEmailValidated
import com.dorderio.app.fragments.tour.SetupEmailValidation
import com.dorderio.app.fragments.tour.SetupFormats
import com.dorderio.app.fragments.tour.SetupLead
import com.dorderio.app.fragments.tour.SetupPlaceholderImages
import com.dorderio.app.fragments.tour.SetupPlaceholderLogos
import com.dorderio.app.fragments.tour.SetupPlaceholdersCompany
import com.dorderio.app.fragments.tour.SetupPlaceholdersContact
import com.dorderio.app.fragments.tour.SetupPlaceholdersIcons
import com.dorderio.app.fragments.tour.SetupProjects
import com.dorderio.app.fragments.tour.SetupTemplatesUnlocked
import com.dorderio.app.fragments.tour.SetupUserType
import com.dorderio.app.fragments.tour.SetupWelcome
import com.dorderio.app.fragments.tour.SuccessDialog
import com.dorderio.app.utilities.AiCredits
import com.dorderio.app.utilities.Referral
import com.dorderio.app.widget.AddressPicker
import com.dorderio.app.widget.BoardPicker
import com.dorderio.app.widget.BusinessCategoryPicker
import com.dorderio.app.widget.CountryPicker
import com.dorderio.app.widget.CreatePicker
import com.dorderio.app.widget.CreateProjectOptions
import com.dorderio.app.widget.GoogleFontPicker
import com.dorderio.app.widget.LanguagePicker
import com.dorderio.app.widget.PaymentMethodPicker
import com.dorderio.app.widget.ScheduledPostOptions
import com.dorderio.app.widget.TemplatePlaceholdersWarning
import com.dorderio.app.widget.UnitFilterPicker
import com.dorderio.app.widget.UserOptions
import com.dorderio.app.widget.VideoPartOptions
import com.dorderio.app.widget.WhatsNewInRelease
import com.dorderio.core.base.ScreenItem
import com.dorderio.core.fragment.DialogScreenFragment

/**
 * The keys to the app's dialog screens: each value creates its dialog fragment.
 */
enum class DialogScreen(private val factory: (() -> DialogScreenFragment)?) : ScreenItem {
    ADDRESS_PICKER({ AddressPicker() }),
    ADD_FORMAT({ AddFormatDialog() }),
    AI_CREDITS({ AiCredits() }),
    BOARD_PICKER({ BoardPicker() }),
    BUSINESS_CATEGORY_PICKER({ BusinessCategoryPicker() }),
    BUSINESS_UNLOCKED({ BusinessUnlocked() }),
    COLOR_EDITOR({ ColorEditor() }),
    COUNTRY_PICKER({ CountryPicker() }),
    CREATE_NEW({ CreateProjectOptions() }),
    CREATE_PICKER({ CreatePicker() }),
    CREDIT_REWARD({ CreditRewardDialog() }),
    CUSTOM_FORMAT({ CustomFormatDialog() }),
    DATE_TIME_PICKER({ DateTimePicker() }),
    FIELD_OPTIONS({ FieldOptions() }),
    FILE_PICKER(null),
    FONT_SOURCES({ GoogleFontPicker() }),
    IMAGE_VIEWER({ ImageViewer() }),
    LANGUAGE_PICKER({ LanguagePicker() }),
    LOGO_OPTIONS({ LogoOptions() }),
    PAYMENT_METHODS({ PaymentMethodPicker() }),
    PROJECT_PAGES_PICKER(null),
    RATE_APP({ RateAppDialog() }),
    REFERRAL({ Referral() }),
    SCHEDULED_POST_OPTIONS({ ScheduledPostOptions() }),
    SEARCH_LOGO({ SearchLogo() }),
    SETUP_APP_THEME({ SetupAppTheme() }),
    SETUP_BUSINESS({ SetupBusiness() }),
    SETUP_EMAIL_VALIDATED({ SetupEmailValidated() }),
    SETUP_EMAIL_VALIDATION({ SetupEmailValidation() }),
    SETUP_FORMATS({ SetupFormats() }),
    SETUP_LEAD({ SetupLead() }),
    SETUP_PLACEHOLDERS_BACKGROUNDS({ BrandKitBackgroundsDialog() }),
    SETUP_PLACEHOLDERS_COMPANY({ SetupPlaceholdersCompany() }),
    SETUP_PLACEHOLDERS_CONTACT({ SetupPlaceholdersContact() }),
    SETUP_PLACEHOLDERS_ICONS({ SetupPlaceholdersIcons() }),
    SETUP_PLACEHOLDERS_IMAGES({ SetupPlaceholderImages() }),
    SETUP_PLACEHOLDERS_LOGOS({ SetupPlaceholderLogos() }),
    SETUP_PROJECTS({ SetupProjects() }),
    SETUP_TEMPLATES_UNLOCKED({ SetupTemplatesUnlocked() }),
    SETUP_USER_TYPE({ SetupUserType() }),
    SETUP_WELCOME({ SetupWelcome() }),
    SHARE_CARD({ ShareCard() }),
    SUCCESS({ SuccessDialog() }),
    TEMPLATE_PLACEHOLDERS_WARNING({ TemplatePlaceholdersWarning() }),
    UNIT_FILTER_PICKER({ UnitFilterPicker() }),
    USER_OPTIONS({ UserOptions() }),
    VIDEO_PART_OPTIONS({ VideoPartOptions() }),
    WHATS_NEW_IN_RELEASE({ WhatsNewInRelease() });

    override val index: Int
        get() = ordinal

    /**
     * Values whose dialog class is not in this tree (factory null) cannot be shown.
     */
    override fun create(): DialogScreenFragment =
        factory?.invoke() ?: throw UnsupportedOperationException("Dialog $name is not available in this build")
}
