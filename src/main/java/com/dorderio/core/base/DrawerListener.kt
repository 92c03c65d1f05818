/*
 * Drawer callbacks where onDrawerLayout must be implemented and onItemSelected defaults to doing
 * nothing.
 */
package com.dorderio.core.base

import androidx.drawerlayout.widget.DrawerLayout

interface DrawerListener {
    fun onDrawerLayout(drawerLayout: DrawerLayout)

    fun onItemSelected(selectedItem: DrawerItemType) { }
}
