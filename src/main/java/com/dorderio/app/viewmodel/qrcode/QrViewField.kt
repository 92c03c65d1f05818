/*
 * Lists every row the QR and card editor can show, and gives each one how it is edited, its
 * keyboard and autofill setup, its optional title and icon resources, and a way to work out its
 * starting value. Each entry stores that starting value as a lambda, and reading defaultValue runs
 * it. Values taken from the profile therefore come from Cache.details as it is at the moment of
 * reading, not when the enum is first loaded. The companion's helpers supply those values.
 * QrViewModel reads the type, the title and defaultUrl to decide rows, previews and whether the
 * input is valid.
 */
package com.dorderio.app.viewmodel.qrcode

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.InputType
import android.view.View
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.TitledIconInfo

/**
 * The fields of the QR code and digital card editor, in the order they are listed. [type] says
 * how a field is edited; [defaultValue] is its value before the user changes it, read from the
 * user's profile where one applies.
 */
enum class QrViewField(
    val type: QrViewFieldType,
    override val title: String,
    val inputType: Int = InputType.TYPE_CLASS_TEXT,
    val autofillHint: String? = null,
    override val titleRes: Int? = null,
    override val iconRes: Int? = null,
    private val default: () -> String = { "" }
) : TitledIconInfo {
    // An entry that passes no arguments beyond type and title gets a plain text keyboard, no
    // autofill hint, no resources and an empty starting value. The inputType flags are InputType
    // bits joined with or, so TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_URI asks for a text keyboard
    // laid out for addresses.
    QrPreview(QrViewFieldType.FRAME_PREVIEW, "Preview"),
    Url(QrViewFieldType.TEXT_FIELD_URL, "URL", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI, default = { defaultUrl() }),
    AddLogo(QrViewFieldType.IMAGE, "Logo", titleRes = R.string.logo),
    AddLogoInQr(QrViewFieldType.IMAGE, "Logo in QR code", titleRes = R.string.logo),
    AddLogoOrPhoto(QrViewFieldType.IMAGE, "Logo or photo", titleRes = R.string.logo),
    AddPhoto(QrViewFieldType.IMAGE, "Photo", titleRes = R.string.photo),
    AddCardImage(QrViewFieldType.IMAGE, "Cover image", titleRes = R.string.cover_image),
    Title(QrViewFieldType.TEXT_FIELD, "Title", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, default = { defaultTitle() }),
    FirstName(QrViewFieldType.TEXT_FIELD, "First name", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS, autofillHint = View.AUTOFILL_HINT_NAME, default = { detail(BrandKitField.FIRST_NAME) }),
    MiddleName(QrViewFieldType.TEXT_FIELD, "Middle name", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS),
    LastName(QrViewFieldType.TEXT_FIELD, "Last name", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS, default = { detail(BrandKitField.LAST_NAME) }),
    PreferredName(QrViewFieldType.TEXT_FIELD, "Preferred name", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS),
    MaidenName(QrViewFieldType.TEXT_FIELD, "Maiden name", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_WORDS),
    Suffix(QrViewFieldType.TEXT_FIELD, "Suffix", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
    Pronoun(QrViewFieldType.TEXT_FIELD, "Pronouns", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
    Headline(QrViewFieldType.TEXT_FIELD, "Headline", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
    Accreditations(QrViewFieldType.TEXT_FIELD, "Accreditations", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS),
    JobTitle(QrViewFieldType.TEXT_FIELD, "Job title", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
    Department(QrViewFieldType.TEXT_FIELD, "Department", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
    Company(QrViewFieldType.TEXT_FIELD, "Company", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, default = { defaultCompany() }),
    Email(QrViewFieldType.TEXT_FIELD, "E-mail", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, autofillHint = View.AUTOFILL_HINT_EMAIL_ADDRESS, default = { defaultEmail() }),
    Phone(QrViewFieldType.TEXT_FIELD, "Phone", inputType = InputType.TYPE_CLASS_PHONE, autofillHint = View.AUTOFILL_HINT_PHONE, default = { defaultPhone() }),
    Address(QrViewFieldType.TEXT_FIELD, "Address", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS or InputType.TYPE_TEXT_FLAG_MULTI_LINE, autofillHint = View.AUTOFILL_HINT_POSTAL_ADDRESS),
    Birthday(QrViewFieldType.TEXT_FIELD, "Birthday", inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE),
    WebsiteLink(QrViewFieldType.TEXT_FIELD_URL, "Website", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    CompanyWebsite(QrViewFieldType.TEXT_FIELD_URL, "Company website", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    CalendarLink(QrViewFieldType.TEXT_FIELD_URL, "Calendar link", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    Handle(QrViewFieldType.TEXT_FIELD, "Handle", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
    Slogan(QrViewFieldType.TEXT_FIELD, "Slogan", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
    Slug(QrViewFieldType.TEXT_FIELD, "Card link", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    Facebook(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "Facebook", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    Instagram(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "Instagram", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    LinkedIn(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "LinkedIn", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    TikTok(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "TikTok", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    YouTube(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "YouTube", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    Pinterest(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "Pinterest", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    Snapchat(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "Snapchat", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    Threads(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "Threads", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    Twitch(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "Twitch", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    Discord(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "Discord", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    GitHub(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "GitHub", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    StackOverflow(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "StackOverflow", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    Telegram(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "Telegram", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    WhatsApp(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "WhatsApp", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    Signal(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "Signal", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    Yelp(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "Yelp", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    PayPal(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "PayPal", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    Venmo(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "Venmo", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    CashApp(QrViewFieldType.TEXT_FIELD_SOCIAL_URL, "CashApp", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI),
    BarcodeColorPicker(QrViewFieldType.COLOR_PICKER, "QR code color", default = { defaultForeground() }),
    BackgroundColorPicker(QrViewFieldType.COLOR_PICKER, "Background color", default = { defaultBackground() }),
    MarginAdjuster(QrViewFieldType.ADJUSTER_SECTION, "Margin", titleRes = R.string.margin, default = { defaultSize() }),
    SectionHeader(QrViewFieldType.SECTION_HEADER, "Options"),
    RemoveBranding(QrViewFieldType.SECTION_HEADER, "Remove branding");

    /** The fields have no drawable of their own; [iconRes] names the icon where there is one. */
    override val icon: Drawable? get() = null

    // The lambda runs on every read and nothing is cached, so two reads can differ. For example,
    // FirstName.defaultValue gives an empty string while Cache.details is null, and the stored
    // first name once the profile is loaded.
    val defaultValue: String
        get() = default()

    // This is true for exactly five entries: AddLogo, AddLogoInQr, AddLogoOrPhoto, AddPhoto and
    // AddCardImage, which are all the IMAGE rows.
    val isImage: Boolean
        get() = type == QrViewFieldType.IMAGE

    // The entries' default lambdas call these helpers, but only when defaultValue is read, not
    // when the enum is built. @JvmStatic lets Java call them as QrViewField.defaultUrl() without
    // going through Companion.
    companion object {
        /**
         * This gives an empty string when Cache.details is null, when it has nothing under the
         * field's key, or when the list stored there is empty. Only the first value counts, so a
         * list of two e-mail addresses yields the first one.
         */
        private fun detail(field: BrandKitField): String =
            Cache.details?.get(field.key)?.firstOrNull() ?: ""

        @JvmStatic
        fun defaultUrl(): String = "https://"

        /**
         * An empty string, so the Title row starts blank. QrViewModel.fillFromDigitalCard fills
         * the row from the card's prefix item when that item is not blank.
         */
        @JvmStatic
        fun defaultTitle(): String = ""

        /**
         * An empty starting text, the same as a field given no default at all.
         */
        @JvmStatic
        fun defaultText(): String = ""

        /**
         * An empty starting subject.
         */
        @JvmStatic
        fun defaultSubject(): String = ""

        /**
         * An empty starting message.
         */
        @JvmStatic
        fun defaultMessage(): String = ""

        /** The user's full name from the profile. */
        @JvmStatic
        fun defaultName(): String =
            listOf(detail(BrandKitField.FIRST_NAME), detail(BrandKitField.LAST_NAME)).filter { it.isNotEmpty() }.joinToString(" ")

        /**
         * The first e-mail in the profile, or an empty string when there is none. An empty value
         * always passes QrViewModel.isValidValue, so a blank default never marks the row invalid.
         */
        @JvmStatic
        fun defaultEmail(): String = detail(BrandKitField.EMAIL)

        /**
         * The first phone number in the profile, or an empty string. A non-empty value must match
         * Patterns.PHONE before isValidValue accepts it.
         */
        @JvmStatic
        fun defaultPhone(): String = detail(BrandKitField.PHONE)

        /**
         * The first company in the profile, or an empty string. QrViewModel.walletPassTexts uses
         * the company as the pass title and falls back to the handle, then the first link, then
         * the name.
         */
        @JvmStatic
        fun defaultCompany(): String = detail(BrandKitField.COMPANY)

        /** The QR code color, black. */
        @JvmStatic
        fun defaultForeground(): String = Color.BLACK.toString()

        /**
         * Color.WHITE is the ARGB value 0xFFFFFFFF, which as a signed Int is -1, so this returns
         * the string "-1" rather than a hex or named color.
         */
        @JvmStatic
        fun defaultBackground(): String = Color.WHITE.toString()

        /** The margin around the QR code, in modules (QrDefaultSizeSupplier's "1"). */
        @JvmStatic
        fun defaultSize(): String = "1"
    }
}
