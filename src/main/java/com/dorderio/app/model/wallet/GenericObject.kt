/*
 * Describes one generic wallet pass as an immutable data class: GenericPayload carries a list of
 * these, and GenericType and GroupingInfo supply two of its fields.
 */
package com.dorderio.app.model.wallet

/**
 * Only genericType, id, classId, state and hasUsers are required; every other field is nullable,
 * so a caller passes null for any absent section.
 */
data class GenericObject(
    val genericType: GenericType,
    val cardTitle: LocalizedString?,
    val subheader: LocalizedString?,
    val header: LocalizedString?,
    val logo: Image?,
    val wideLogo: Image?,
    val hexBackgroundColor: String?,
    val notifications: Notifications?,
    val id: String,
    val classId: String,
    val barcode: Barcode?,
    val heroImage: Image?,
    val validTimeInterval: TimeInterval?,
    val imageModulesData: List<ImageModuleData>?,
    val textModulesData: List<TextModuleData>?,
    val linksModuleData: LinksModuleData?,
    val appLinkData: AppLinkData?,
    val groupingInfo: GroupingInfo?,
    val smartTapRedemptionValue: String?,
    val rotatingBarcode: RotatingBarcode?,
    val state: State,
    val hasUsers: Boolean,
    val passConstraints: PassConstraints?,
)
