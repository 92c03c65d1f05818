/*
 * A drawer entry is identified by its index into AppHooks.drawerItems. toIntent stores that index
 * as an extra, findByIntent reads it back with a bounds check, and takeFromIntent also removes the
 * extra so it is consumed once. findByMenuItem and group match with single, which throws unless
 * exactly one entry matches.
 */
package com.dorderio.core.base

import android.content.Intent
import android.view.MenuItem
import com.dorderio.core.util.toLowerCaseLocaleIndependent
import com.google.android.material.navigation.NavigationView

interface DrawerItemType : NamedItem {
    // Resource ID of type "id" named after this item
    val resId get() = identifierOf(name.toLowerCaseLocaleIndependent(), "id")

    /** The action the item's screen starts with when none was asked for; none by default. */
    fun defaultAction(): String? = null

    companion object {
        const val EXTRA_KEY = "extra_drawer_item"

        fun findByIntent(data: Intent): DrawerItemType? {
            val drawerIndex = data.getIntExtra(EXTRA_KEY, -1)
            // -1 is the value used when the extra is missing, so it and any out-of-range index
            // give null; with three items, index 3 returns null.
            return if (-1 < drawerIndex && drawerIndex < AppHooks.drawerItems.size)
                AppHooks.drawerItems[drawerIndex]
            else
                null
        }

        fun takeFromIntent(data: Intent): DrawerItemType? {
            val drawerItemType = findByIntent(data)
            data.removeExtra(EXTRA_KEY)
            return drawerItemType
        }

        /**
         * Throws when no item or more than one matches; because itemId defaults to 0, two items
         * that keep the default both match an id of 0.
         */
        fun findByMenuItem(menuItem: MenuItem): DrawerItemType =
            AppHooks.drawerItems.single { it.itemId == menuItem.itemId }
    }

    fun toIntent(): Intent = Intent().putExtra(EXTRA_KEY, index)

    val itemId: Int get() = 0

    val isVisible: Boolean get() = true

    val isHidden: Boolean get() = false

    fun findMenuItem(drawer: NavigationView): MenuItem? = drawer.menu.findItem(itemId)

    val group: ScreenDescriptor get() = AppHooks.menuItems.single { it.name == name }
}
