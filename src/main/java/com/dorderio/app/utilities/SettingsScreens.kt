package com.dorderio.app.utilities

import com.dorderio.app.Screen

/**
 * The brand kit settings a user walks through to fill in template placeholders, in order.
 */
object SettingsScreens {
    fun list(): List<Screen> = listOf(
        Screen.BRAND_KIT_DETAILS,
        Screen.BRAND_KIT_CATEGORY,
        Screen.BRAND_KIT_LOGOS,
        Screen.BRAND_KIT_COLORS,
        Screen.BRAND_KIT_FIELDS
    )
}
