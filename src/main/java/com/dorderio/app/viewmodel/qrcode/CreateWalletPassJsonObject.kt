/*
 * Builds a Google Wallet generic pass from the visible QR view fields and returns it as the string
 * made by encodeWalletJwt. The visible fields are read once and used three ways. Email, phone and
 * URL fields become link entries. Non-image fields become text modules. All values go into a vCard
 * 4.0 text carried as the pass barcode. Pass texts come from walletPassTexts. Background color,
 * wide logo and QR inclusion come from viewState. Each call also sets shownDigitalCardInput in
 * viewState.
 */
package com.dorderio.app.viewmodel.qrcode

import com.dorderio.app.model.wallet.Barcode
import com.dorderio.app.model.wallet.BarcodeRenderEncoding
import com.dorderio.app.model.wallet.BarcodeType
import com.dorderio.app.model.wallet.GenericObject
import com.dorderio.app.model.wallet.GenericPayload
import com.dorderio.app.model.wallet.GenericType
import com.dorderio.app.model.wallet.GroupingInfo
import com.dorderio.app.model.wallet.Image
import com.dorderio.app.model.wallet.ImageUri
import com.dorderio.app.model.wallet.LinksModuleData
import com.dorderio.app.model.wallet.LocalizedString
import com.dorderio.app.model.wallet.State
import com.dorderio.app.model.wallet.TextModuleData
import com.dorderio.app.model.wallet.TranslatedString
import com.dorderio.app.model.wallet.Uri
import com.dorderio.app.model.wallet.WalletJwt
import com.dorderio.app.utilities.currentAccount
import com.dorderio.app.utilities.languageTag
import com.dorderio.app.utilities.currentUserId
import com.dorderio.businesscards.R
import com.dorderio.core.base.colorToHexOpaque
import com.dorderio.core.base.getStringRes
import com.dorderio.core.util.encodeWalletJwt
import com.dorderio.core.util.fieldLabel
import kotlinx.coroutines.flow.update
import java.util.Locale

/**
 * defaultColor is the background only when viewState holds no customBackgroundColor.
 */
fun QrViewModel.createWalletPassJsonObject(defaultColor: Int): String {
    // Writes the flag only when it is still unset, so repeat calls leave the state untouched.
    if (!readOnlyState.value.shownDigitalCardInput)
        viewState.update { it.copy(shownDigitalCardInput = true) }

    // Hidden fields are dropped here, so every lookup below yields an empty value for them even if
    // text was typed.
    val visibleFields = fields.filterValues { it.isVisible }
    val title = visibleFields[QrViewField.Title]?.value.orEmpty()
    val firstName = visibleFields[QrViewField.FirstName]?.value.orEmpty()
    val middleName = visibleFields[QrViewField.MiddleName]?.value.orEmpty()
    val lastName = visibleFields[QrViewField.LastName]?.value.orEmpty()
    val suffix = visibleFields[QrViewField.Suffix]?.value.orEmpty()
    val maidenName = visibleFields[QrViewField.MaidenName]?.value.orEmpty()
    val preferredName = visibleFields[QrViewField.PreferredName]?.value.orEmpty()
    val pronoun = visibleFields[QrViewField.Pronoun]?.value.orEmpty()
    val birthday = visibleFields[QrViewField.Birthday]?.value.orEmpty()
    val phone = visibleFields[QrViewField.Phone]?.value.orEmpty()
    val email = visibleFields[QrViewField.Email]?.value.orEmpty()
    // BusinessCard mode puts Company into ORG; every other mode uses Handle instead.
    val organization = visibleFields[if (viewState.value.viewMode == QrViewMode.BusinessCard) QrViewField.Company else QrViewField.Handle]?.value.orEmpty()
    val jobTitle = visibleFields[QrViewField.JobTitle]?.value.orEmpty()
    val department = visibleFields[QrViewField.Department]?.value.orEmpty()
    val headline = visibleFields[QrViewField.Headline]?.value.orEmpty()
    // Non-blank text, link and social values joined with ", ". For example "Ann" and "Lee" give
    // "Ann, Lee", which becomes the vCard NOTE.
    val header = visibleFields.fieldValues().joinToString(", ")
    val address = visibleFields[QrViewField.Address]?.value.orEmpty()
    val calendarLink = visibleFields[QrViewField.CalendarLink]?.value?.let { if (it.startsWith("https://")) it else "https://$it" }
    val imageUri = visibleFields[QrViewField.AddCardImage]?.value.orEmpty()
    val logoUri = logoUrlOf(visibleFields)

    val uris = mutableListOf<Uri>()

    if (email.isNotBlank())
        // Fixed ids keep the email and phone links distinct. The list order is email, phone, then
        // URL fields.
        uris += Uri("mailto:$email", email, null, id = "LINK_MODULE_EMAIL_ID")

    if (phone.isNotBlank())
        uris += Uri("tel:$phone", phone, null, id = "LINK_MODULE_TEL_ID")

    // Only TEXT_FIELD_URL fields become links; social URL fields do not.
    visibleFields.filterKeys { it.type == QrViewFieldType.TEXT_FIELD_URL }.forEach { (type, viewField) ->
        val value = viewField.value

        if (!value.isNullOrBlank())
            // The id carries the field's ordinal, so each URL field gets its own id. The label
            // comes from fieldLabel.
            uris += Uri(if (value.startsWith("https:")) value else "https://$value", type.fieldLabel, null, id = "LINK_MODULE_URI_ID_${type.ordinal}")
    }

    val linksModuleData = LinksModuleData(uris)

    val textModules = mutableListOf<TextModuleData>()
    visibleFields.forEach { (type, viewField) ->
        val value = viewField.value

        // Image fields hold URIs shown as logo or hero image, so they are kept out of the text
        // modules. Each module's header and id use the raw enum name.
        val forbiddenTypes = listOf(QrViewField.AddLogo, QrViewField.AddLogoOrPhoto, QrViewField.AddCardImage)
        val typeNotForbidden = type !in forbiddenTypes

        if (!value.isNullOrBlank() && typeNotForbidden) {
            textModules += TextModuleData(
                header = type.name,
                body = value,
                null,
                null,
                id = "TEXT_MODULE_ID_${type.name}"
            )
        }
    }

    // Raw non-blank URL values, with no https prefix added. They feed both walletPassTexts and the
    // vCard URL lines.
    val urlList = visibleFields.filterKeys { it.type == QrViewFieldType.TEXT_FIELD_URL }.mapNotNull {
        val value = it.value.value
        if (value.isNullOrBlank()) null else value
    }
    // passSubheader may be null, in which case the pass gets no subheader.
    val (passHeader, passTitle, passSubheader) = walletPassTexts(visibleFields, urlList)
    // The URL separator repeats the template's 12-space indent, so trimIndent strips every URL
    // line to column 0. With no URLs, that line ends up empty. Empty fields still emit their
    // property with an empty value.
    val json = """
            BEGIN:VCARD
            VERSION:4.0
            N;CHARSET=utf-8:$lastName;$firstName;${middleName};$title;$pronoun
            FN;CHARSET=utf-8:$title $firstName $lastName
            NICKNAME;CHARSET=utf-8:$preferredName
            SORT-STRING;CHARSET=utf-8:$maidenName
            SUFFIX;CHARSET=utf-8:$suffix
            ORG;CHARSET=utf-8:$organization;$department
            TITLE;CHARSET=utf-8:$jobTitle
            ROLE;CHARSET=utf-8:$headline
            EMAIL;INTERNET:$email
            TEL;PREF;WORK:$phone
            BDAY:$birthday
            ADR;TYPE=WORK;POSTAL;CHARSET=utf-8:;;$address
            ${urlList.joinToString(separator = "\n            ") { "URL:$it" }}
            CALADRURI;PREF=1:mailto:$email
            CALADRURI:$calendarLink
            CALURI;PREF=1:$calendarLink
            LANG:${languageTag()}
            NOTE;CHARSET=utf-8:$header
            END:VCARD
        """.trimIndent()
    // Locale.ENGLISH.language is "en", so all pass texts are tagged English whatever languageTag
    // returns for the vCard.
    val language = Locale.ENGLISH.language
    
    // The object id joins issuer id, user id and current milliseconds, so every call makes a new
    // pass object under one class. The QR barcode is added only when includeQr is on and
    // isInsertButtonLocked is off. iat is epoch seconds as Int.
    return encodeWalletJwt(
        payload = WalletJwt(
            payload = GenericPayload(
                listOf(
                    GenericObject(
                        genericType = GenericType.GENERIC_OTHER,
                        cardTitle = localizedString(passTitle, language),
                        subheader = if (passSubheader != null) localizedString(passSubheader, language) else null,
                        header = localizedString(passHeader, language),
                        logo = Image(ImageUri(logoUri, null, null), null),
                        wideLogo = if (viewState.value.wideLogo) Image(ImageUri(logoUri, null, null), null) else null,
                        hexBackgroundColor = (viewState.value.customBackgroundColor ?: defaultColor).colorToHexOpaque,
                        notifications = null,
                        id = "${getStringRes(R.string.wallet_issuer_id)}.digital_card_user_${currentUserId()}_${System.currentTimeMillis()}",
                        classId = "${getStringRes(R.string.wallet_issuer_id)}.digital_card",
                        barcode = Barcode(
                            type = BarcodeType.QR_CODE,
                            renderEncoding = BarcodeRenderEncoding.UTF_8,
                            value = json
                        ).takeIf { viewState.value.includeQr && !viewState.value.isInsertButtonLocked },
                        heroImage = if (imageUri.isNotBlank()) Image(ImageUri(imageUri, null, null), null) else null,
                        validTimeInterval = null,
                        imageModulesData = null,
                        textModulesData = textModules,
                        linksModuleData = linksModuleData,
                        appLinkData = null,
                        groupingInfo = GroupingInfo(null, groupingId = currentAccount().groupingId),
                        smartTapRedemptionValue = null,
                        rotatingBarcode = null,
                        state = State.ACTIVE,
                        hasUsers = false,
                        passConstraints = null
                    )
                )
            ),
            iat = (System.currentTimeMillis() / 1000).toInt()
        )
    )
}

/**
 * The same translated value serves as both the only translation and the default.
 */
private fun localizedString(value: String, language: String) =
    LocalizedString(translatedValues = listOf(TranslatedString(value = value, language = language)), defaultValue = TranslatedString(value = value, language = language))

/**
 * The non-blank texts typed into the text fields of this map (plain, link and social fields), in
 * the fields' order; images, colors and settings are left out.
 */
private fun Map<QrViewField, QrViewFieldState>.fieldValues(): List<String> =
    QrViewField.entries
        .filter { it.type == QrViewFieldType.TEXT_FIELD || it.type == QrViewFieldType.TEXT_FIELD_URL || it.type == QrViewFieldType.TEXT_FIELD_SOCIAL_URL }
        .mapNotNull { field -> this[field]?.value?.takeIf { it.isNotBlank() } }
