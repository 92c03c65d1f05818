/*
 * Holds a nullable URI string plus plain and localized descriptions, and any of the three may be
 * absent.
 */
package com.dorderio.app.model.wallet

data class ImageUri(
    val uri: String?,
    val description: String?,
    val localizedDescription: LocalizedString?
)
