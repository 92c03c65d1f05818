/*
 * Pairs an optional image source with an optional localized description, and either one may be
 * null.
 */
package com.dorderio.app.model.wallet

data class Image(
    val sourceUri: ImageUri?,
    val contentDescription: LocalizedString?
)
