/*
 * Converts a screen to an Intent by its index and back again. toIntent stores the index, asIntent
 * can add origin coordinates, and getScreen resolves the index against AppHooks.menuItems.
 */
package com.dorderio.core.base

import android.content.Intent
import android.graphics.Point
import com.dorderio.core.fragment.ScreenFragment

interface ScreenDescriptor : NamedItem {
    fun create(): ScreenFragment

    fun toIntent(): Intent =
        Intent().putExtra(screenExtraKey, index)

    fun asIntent(origin: Point? = null): Intent =
        toIntent().let {
            if (origin != null)
                it.putExtra(originXExtraKey, origin.x)
                    .putExtra(originYExtraKey, origin.y)
            else
                it
        }

    companion object ScreenExtras {
        const val screenExtraKey = "extra_screen"
        const val originXExtraKey = "extra_origin_x"
        const val originYExtraKey = "extra_origin_y"

        fun getScreen(data: Intent): ScreenDescriptor? {
            val menuIndex = data.getIntExtra(screenExtraKey, -1)
            // The -1 default marks a missing extra; an index equal to or above the list size also
            // yields null, e.g. 5 with five items.
            return if (menuIndex > -1 && menuIndex < AppHooks.menuItems.size)
                AppHooks.menuItems[menuIndex]
            else
                null
        }

        fun takeScreen(data: Intent): ScreenDescriptor? {
            val screen = getScreen(data)
            // Removed even when nothing matched, so the screen request is consumed once and a
            // later getScreen on this Intent returns null.
            data.removeExtra(screenExtraKey)
            return screen
        }
    }
}
