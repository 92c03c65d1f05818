package com.dorderio.app.model

import android.net.Uri
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.app.viewmodel.qrcode.QrViewFieldType
import com.dorderio.businesscards.R

/**
 * The kinds of item a digital card holds. The position in this list is the item's sort index and
 * the name is what the server stores as the item's type.
 */
enum class CardItemType(private val displayTitle: String, val iconRes: Int = 0, val field: QrViewField? = null) {
    PREFIX("Prefix"),
    FIRST_NAME("First name", field = QrViewField.FirstName),
    PREFERRED_NAME("Preferred name", field = QrViewField.PreferredName),
    MIDDLE_NAME("Middle name", field = QrViewField.MiddleName),
    SURNAME("Last name", field = QrViewField.LastName),
    SUFFIX("Suffix", field = QrViewField.Suffix),
    MAIDEN_NAME("Maiden name", field = QrViewField.MaidenName),
    PRONOUNS("Pronouns", field = QrViewField.Pronoun),
    ACCREDITATIONS("Accreditations"),
    HEADLINE("Headline", field = QrViewField.Headline),
    JOB_TITLE("Job title", field = QrViewField.JobTitle),
    DEPARTMENT("Department", field = QrViewField.Department),
    COMPANY("Company", field = QrViewField.Company),
    COMPANY_WEBSITE("Company website", field = QrViewField.CompanyWebsite),
    EMAIL("E-mail", field = QrViewField.Email),
    PHONE("Phone", field = QrViewField.Phone),
    ADDRESS("Address", field = QrViewField.Address),
    LINK("Website", field = QrViewField.WebsiteLink),
    CALENDLY("Calendly", field = QrViewField.CalendarLink),
    FACEBOOK("Facebook", R.drawable.source_facebook, QrViewField.Facebook),
    INSTAGRAM("Instagram", R.drawable.source_instagram, QrViewField.Instagram),
    LINKEDIN("LinkedIn", R.drawable.source_linkedin, QrViewField.LinkedIn),
    X("X", R.drawable.source_twitter),
    THREADS("Threads", field = QrViewField.Threads),
    YOUTUBE("YouTube", R.drawable.source_youtube, QrViewField.YouTube),
    TIKTOK("TikTok", field = QrViewField.TikTok),
    SNAPCHAT("Snapchat", field = QrViewField.Snapchat),
    PINTEREST("Pinterest", field = QrViewField.Pinterest),
    GITHUB("GitHub", field = QrViewField.GitHub),
    STACKOVERFLOW("Stack Overflow", field = QrViewField.StackOverflow),
    TWITCH("Twitch", field = QrViewField.Twitch),
    DISCORD("Discord", field = QrViewField.Discord),
    YELP("Yelp", field = QrViewField.Yelp),
    WHATSAPP("WhatsApp", field = QrViewField.WhatsApp),
    TELEGRAM("Telegram", field = QrViewField.Telegram),
    SIGNAL("Signal", field = QrViewField.Signal),
    PAYPAL("PayPal", field = QrViewField.PayPal),
    VENMO("Venmo", field = QrViewField.Venmo),
    CASHAPP("Cash App", field = QrViewField.CashApp);

    /** The type as the server stores it; Gson reads it back by the enum name. */
    fun typeName(): String = name

    fun title(): String = displayTitle

    /**
     * The link that [value] of this item opens, with the text shown for it: an e-mail address opens a new mail, a
     * phone number the dialer, an address a map search, and web and social addresses the page (https is added when
     * the value has no scheme). Null for a blank value and for items that link nowhere, such as names and titles.
     */
    fun toLinkInfo(value: String): LinkInfo? {
        val text = value.trim()
        if (text.isEmpty()) return null

        return when {
            this == EMAIL -> LinkInfo(text, "mailto:$text")
            this == PHONE -> LinkInfo(text, "tel:" + text.filter { it.isDigit() || it == '+' })
            this == ADDRESS -> LinkInfo(text, "geo:0,0?q=" + Uri.encode(text))
            this == LINK || this == COMPANY_WEBSITE || this == CALENDLY ||
                    field?.type == QrViewFieldType.TEXT_FIELD_SOCIAL_URL ->
                LinkInfo(text, if (text.contains("://")) text else "https://$text")
            else -> null
        }
    }

    companion object {
        /** The card item that the editor field fills, or null when the field has none. */
        @JvmStatic
        fun fromField(field: QrViewField): CardItemType? = entries.firstOrNull { it.field == field }
    }
}
