/*
 * Builds the state of the QR editor screen: one map of field states per card mode, a shared map of
 * design fields, and flags whose defaults come from the view mode. The default maps are built from
 * the top-level field sets below. One set supplies the keys, which decide which fields a mode has,
 * and a second set decides which of them start visible. textFieldsForMode picks the map for the
 * current viewMode, and fieldStates joins it with commonQrFields. Some defaults read prefs and
 * Firebase remote config at construction time.
 */
package com.dorderio.app.viewmodel.qrcode

import com.dorderio.app.utilities.prefs
import com.dorderio.app.viewmodel.qrcode.QrViewField.*
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

/**
 * Defaults after commonQrFields are computed from viewMode, but copy(viewMode = ...) keeps the old
 * values rather than recomputing them. includeQr is always true for DigitalCard; for other modes
 * it reads "prefsKeyAddQrToWallet", falling back to hasProDefaults() or the add_qr_to_wallet
 * remote flag.
 */
data class QrViewState(
    val viewMode: QrViewMode = QrViewMode.QrLink,
    val digitalCardTextFields: Map<QrViewField, QrViewFieldState> = basicFields.associateWith {
        /**
         * Every basic field gets an entry, but only those also in nameFields start visible, so
         * Suffix is visible while FirstName starts hidden.
         */
        QrViewFieldState(it.defaultValue, isVisible = nameFields.contains(it))
    },
    val businessCardTextFields: Map<QrViewField, QrViewFieldState> = companyFields.associateWith {
        // MiddleName is visible here because it is in profileFields, while Company starts hidden.
        QrViewFieldState(it.defaultValue, isVisible = profileFields.contains(it))
    },
    val personalCardTextFields: Map<QrViewField, QrViewFieldState> = socialFields.associateWith {
        // JobTitle starts visible via companyProfileFields and Handle starts hidden; Company has
        // no entry because socialFields lacks it.
        QrViewFieldState(it.defaultValue, isVisible = companyProfileFields.contains(it))
    },
    val contactCardTextFields: Map<QrViewField, QrViewFieldState> = contactFields.associateWith {
        // Every contact field is listed.
        QrViewFieldState(it.defaultValue, isVisible = true)
    },
    val websiteLinkTextFields: Map<QrViewField, QrViewFieldState> = urlOnlyFields.associateWith {
        QrViewFieldState(it.defaultValue, isVisible = true)
    },
    val commonQrFields: Map<QrViewField, QrViewFieldState> = designFields.associateWith {
        // Only the two color pickers and MarginAdjuster parse defaultValue into intValue and start
        // visible; every other design field gets -1 and starts hidden.
        QrViewFieldState(it.defaultValue, intValue = when (it) {
            QrViewField.BarcodeColorPicker, QrViewField.BackgroundColorPicker,
            QrViewField.MarginAdjuster -> it.defaultValue.toInt()
            else -> -1
        }, isVisible = when (it) {
            QrViewField.BarcodeColorPicker, QrViewField.BackgroundColorPicker,
            QrViewField.MarginAdjuster -> true
            else -> false
        })
    },
    val customBackgroundColor: Int? = null,
    val isInsertButtonLocked: Boolean = viewMode != QrViewMode.QrLink && viewMode.isLocked(),
    val isQrCodeColorPickerLocked: Boolean = !viewMode.isColorPickerFree() && viewMode.isLocked(),
    val showModal: QrViewModal? = null,
    val includeQr: Boolean = viewMode == QrViewMode.DigitalCard ||
            prefs.getBoolean("prefsKeyAddQrToWallet", viewMode.hasProDefaults() ||
                    Firebase.remoteConfig.getBoolean("add_qr_to_wallet")),
    val wideLogo: Boolean = false,
    val shownDigitalCardInput: Boolean = false,
    val uploadLogoInQr: Boolean = viewMode.hasProDefaults(),
    val removeBranding: Boolean = viewMode.hasProDefaults(),
    val useCustomSlug: Boolean = false,
    val isCustomSlugLocked: Boolean = viewMode.isLocked(),
    /** The editor stands alone (such as the digital card setup) rather than inside the design editor. */
    val isStandalone: Boolean = false,
    /** The card is shown without its hero icon. */
    val isIconHidden: Boolean = false,
){
    // The checks run in order, and any mode not named, DigitalCard included, falls through to
    // digitalCardTextFields.
    val textFieldsForMode: Map<QrViewField, QrViewFieldState>
        get() = when {
            viewMode == QrViewMode.QrLink -> websiteLinkTextFields
            viewMode == QrViewMode.QrContactCard -> contactCardTextFields
            viewMode == QrViewMode.PersonalCard -> personalCardTextFields
            viewMode == QrViewMode.BusinessCard -> businessCardTextFields
            else -> digitalCardTextFields
        }

    /** [viewMode] under the name the setup screens use. */
    val baseMode: QrViewMode get() = viewMode

    /** The text fields of the current mode together with the design fields. */
    val fieldStates: Map<QrViewField, QrViewFieldState> get() = textFieldsForMode + commonQrFields

    /** The flags of the screen as a whole. */
    val viewState: QrScreenFlags get() = QrScreenFlags(isStandalone = isStandalone, isRemoveBranding = removeBranding)
}

/** Flags of the QR screen as a whole: whether it stands alone and whether the branding is removed. */
data class QrScreenFlags(val isStandalone: Boolean, val isRemoveBranding: Boolean)

private val urlFields =
    QrViewField.entries.filter {
        /**
         * && binds tighter than ||, so Url is excluded only from the TEXT_FIELD_URL match, and
         * every TEXT_FIELD_SOCIAL_URL field is kept.
         */
        it.type == QrViewFieldType.TEXT_FIELD_URL && it != Url || it.type == QrViewFieldType.TEXT_FIELD_SOCIAL_URL
    }
val nameFields =
    setOf(
        Suffix,
        MaidenName,
        PreferredName,
        Pronoun,
        Address,
        Headline,
        Department,
        Accreditations,
        WebsiteLink,
    ) + urlFields
/**
 * setOf and + keep insertion order and drop duplicates, so maps built by associateWith iterate in
 * this listed order.
 */
val basicFields =
    setOf(
        AddCardImage,
        AddPhoto,
        AddLogo,
        BackgroundColorPicker,
        RemoveBranding,
        Slug,
        SectionHeader,
        FirstName,
        LastName,
        Title,
        MiddleName,
        Phone,
        Email,
        Company,
        JobTitle,
        CompanyWebsite,
    ) + nameFields
private val personalFields =
    setOf(
        FirstName,
        MiddleName,
        LastName,
        Title,
        Pronoun,
        Email,
        Phone,
        Address,
        Birthday,
    ) + urlFields
/**
 * The company fields come first, followed by every personal field, including the URL fields.
 */
val companyFields = setOf(AddLogo, AddCardImage, Company, Department, JobTitle) + personalFields
/**
 * Department and JobTitle are appended after the personal fields.
 */
val socialFields = setOf(AddLogoOrPhoto, AddCardImage, Handle, Slogan) + personalFields + setOf(Department, JobTitle)
val profileFields = setOf(MiddleName, Title, Pronoun, Department, Address, Birthday) + urlFields
val companyProfileFields = profileFields + setOf(Company, JobTitle)
/**
 * AddLogo, SectionHeader and BackgroundColorPicker are also basic fields. Because fieldStates
 * joins the maps with +, these design entries replace the digital card entries with the same key.
 */
val designFields =
    setOf(
        QrPreview,
        AddLogo,
        SectionHeader,
        BackgroundColorPicker,
        BarcodeColorPicker,
        MarginAdjuster,
    )
/**
 * Url is the only field here, and urlFields leaves it out, so the link mode never shows the other
 * URL fields.
 */
val urlOnlyFields = setOf(Url)
val contactFields = setOf(FirstName, LastName, Phone, Email, JobTitle, Company, Address, WebsiteLink, Birthday)
const val SEPARATOR = "||"
