/*
 * Holds a required uri and id, plus an optional plain or localized description.
 */
package com.dorderio.app.model.wallet

data class Uri(
    val uri: String,
    val description: String?,
    val localizedDescription: LocalizedString?,
    val id: String
)
