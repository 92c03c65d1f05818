/*
 * Couples a language string with the text value given in that language.
 */
package com.dorderio.app.model.wallet

data class TranslatedString(
    val language: String,
    val value: String
)
