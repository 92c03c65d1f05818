package com.dorderio.core.base

import com.dorderio.core.util.normalizedTitle

/**
 * Names screens are known by in tags, logs and analytics.
 */
object ScreenNames {

    fun forScreen(screen: NamedItem): String = screen.name
}

/**
 * The screen's key for cached data: its normalized title, e.g. "Templates" for TEMPLATES.
 */
val NamedItem.screenKey: String
    get() = normalizedTitle(name)
