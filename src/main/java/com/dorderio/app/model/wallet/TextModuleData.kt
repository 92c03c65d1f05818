/*
 * Header and body text, each plain or localized, plus an id, all nullable.
 */
package com.dorderio.app.model.wallet

data class TextModuleData(
    val header: String?,
    val body: String?,
    val localizedHeader: LocalizedString?,
    val localizedBody: LocalizedString?,
    val id: String?
)
