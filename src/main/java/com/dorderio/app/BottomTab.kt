package com.dorderio.app

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.dorderio.businesscards.R
import java.util.Locale

/**
 * The tabs of the main screen's bottom navigation; each selects its [drawerItem]. Only the tabs
 * available in this app are shown, in this order, so [index] is the position among those.
 */
enum class BottomTab(val drawerItem: DrawerItem, val title: Int, val icon: Int) {
    DIGITAL_CARDS(DrawerItem.DIGITAL_CARDS, R.string.digital_card, R.drawable.ic_credit_card_24dp),
    HOME(DrawerItem.HOME, R.string.home, R.drawable.ic_home_24dp),
    CREATE(DrawerItem.CREATE, R.string.create_new, R.drawable.ic_add_24dp),
    PROJECTS(DrawerItem.PROJECTS, R.string.my_projects, R.drawable.ic_photo_library_24dp),
    PDFS(DrawerItem.PDFS, R.string.my_pdfs, R.drawable.ic_picture_as_pdf_24dp),
    CONVERT(DrawerItem.CONVERT, R.string.convert_files, R.drawable.ic_autocreate_24dp),
    IMAGES(DrawerItem.IMAGES, R.string.images, R.drawable.ic_images_24dp),
    SCHEDULE(DrawerItem.SCHEDULE, R.string.schedule, R.drawable.ic_schedule_24dp),
    BRAND_ASSETS(DrawerItem.BRAND_ASSETS, R.string.brand_kit, R.drawable.ic_magic_wand_24dp),
    MORE(DrawerItem.MORE, R.string.more, R.drawable.ic_more_circle_24dp);

    /** Whether this app offers the tab. */
    fun isAvailable(): Boolean = drawerItem.isEnabled()

    /** Whether the tab is shown in the bottom navigation. */
    fun isVisible(): Boolean = isAvailable()

    /** Position among the shown tabs; -1 when the tab is not shown. */
    val index: Int
        get() = visibleTabs().indexOf(this)

    /** Path of this section in the other apps, for links that open it there. */
    fun path(): String = keyName()

    /** The tab's name in analytics, e.g. "brand_assets". */
    fun keyName(): String = name.lowercase(Locale.ROOT)

    companion object {
        fun visibleTabs(): List<BottomTab> = entries.filter { it.isVisible() }

        /** The shown tab at [index]; the first one when out of range. */
        fun fromIndex(index: Int): BottomTab = visibleTabs().let { it.getOrNull(index) ?: it.first() }

        /** The tab the main screen opens on. */
        fun defaultTab(): BottomTab = visibleTabs().first()

        /** Fills [navigation] with the shown tabs and reports tab clicks to [onTabSelected]. */
        fun setUp(navigation: AHBottomNavigation, onTabSelected: (index: Int, wasSelected: Boolean) -> Boolean) {
            refresh(navigation)
            navigation.setOnTabSelectedListener { position, wasSelected -> onTabSelected(position, wasSelected) }
        }

        /** Rebuilds the tabs of [navigation], e.g. after the available features changed. */
        fun refresh(navigation: AHBottomNavigation) {
            navigation.removeAllItems()
            navigation.addItems(visibleTabs().map { AHBottomNavigationItem(it.title, it.icon, R.color.accent) })
        }
    }
}
