package com.dorderio.app.viewmodel.qrcode

import com.dorderio.app.viewmodel.qrcode.QrViewField.*

private val urlFields =
    QrViewField.entries.filter {
        // && binds tighter than ||, so Url is excluded only from TEXT_FIELD_URL; every
        // TEXT_FIELD_SOCIAL_URL field is kept.
        it.type == QrViewFieldType.TEXT_FIELD_URL && it != Url || it.type == QrViewFieldType.TEXT_FIELD_SOCIAL_URL
    }
/**
 * Set union keeps one copy of a field listed twice, so overlap with urlFields adds nothing.
 */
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
/**
 * Private building block for companyFields and socialFields; Department and JobTitle are added on
 * top of it there.
 */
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
 * Iteration follows insertion order, so the leading image and company entries come before the
 * personal ones.
 */
val companyFields = setOf(AddLogo, AddCardImage, Company, Department, JobTitle) + personalFields
val socialFields = setOf(AddLogoOrPhoto, AddCardImage, Handle, Slogan) + personalFields + setOf(Department, JobTitle)
val profileFields = setOf(MiddleName, Title, Pronoun, Department, Address, Birthday) + urlFields
val companyProfileFields = profileFields + setOf(Company, JobTitle)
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
 * Url is held apart from urlFields and appears only here.
 */
val urlOnlyFields = setOf(Url)
val contactFields = setOf(FirstName, LastName, Phone, Email, JobTitle, Company, Address, WebsiteLink, Birthday)
/**
 * Two-character delimiter for joining field values into one string.
 */
const val SEPARATOR = "||"
