/*
 * Carries a list of TranslatedString entries alongside an optional default TranslatedString.
 */
package com.dorderio.app.model.wallet

data class LocalizedString(
    val translatedValues: List<TranslatedString>,
    val defaultValue: TranslatedString?
)
