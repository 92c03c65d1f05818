package com.dorderio.app

import android.content.Intent
import com.dorderio.app.utilities.isCardsApp
import com.dorderio.app.utilities.isPdfApp
import com.dorderio.app.utilities.isVideoApp
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.mainNavigationHeader
import com.dorderio.app.utilities.test.mainTabBar
import com.dorderio.core.base.DrawerItemType

/**
 * The sections of the main screen, reached from the drawer or the bottom tabs; each shows its
 * [screen]. Posting an item on the event bus asks the main screen to select it.
 */
enum class DrawerItem(val screen: Screen) : DrawerItemType {
    HOME(Screen.HOME),
    CREATE(Screen.CREATE),
    GENERATE(Screen.GENERATED_TEMPLATES),
    PROJECTS(Screen.USER_PROJECTS),
    PDFS(Screen.USER_PDFS),
    VIDEOS(Screen.USER_VIDEOS),
    CONVERT(Screen.CONVERT),
    IMAGES(Screen.IMAGES),
    BRAND_ASSETS(Screen.BRAND_ASSETS),
    DIGITAL_CARDS(Screen.DIGITAL_CARDS),
    SCHEDULE(Screen.SCHEDULE),
    TEAM(Screen.TEAM),
    MORE(Screen.MORE),
    HELP_CENTER(Screen.HELP_CENTER),
    SETTINGS(Screen.WEB),
    SHARE(Screen.WEB),
    RATE(Screen.WEB),
    REQUEST_FEATURE(Screen.WEB),
    REPORT_ISSUE(Screen.WEB),
    TERMS(Screen.WEB),
    PRIVACY(Screen.WEB);

    override val index: Int
        get() = ordinal

    /** The menu item id, the id resource named after the item. */
    override val itemId: Int
        get() = resId

    /** The screen that shows this item's section. */
    override val group: Screen
        get() = screen

    /**
     * An intent that asks the main screen to show this item, by its index under
     * [DrawerItemType.EXTRA_KEY]; the caller sets the screen to open.
     */
    fun intent(): Intent = Intent().putExtra(DrawerItemType.EXTRA_KEY, ordinal)

    val intent: Intent get() = intent()

    /** The UI-test key of the item's menu entry; null for the sections tests do not reach. */
    val testKey: TestKey?
        get() = when (this) {
            HOME -> mainTabBar.button.home
            CREATE -> mainTabBar.button.create
            GENERATE -> mainTabBar.button.generate
            PROJECTS -> mainTabBar.button.myProjects
            CONVERT -> mainTabBar.button.convert
            IMAGES -> mainTabBar.button.images
            BRAND_ASSETS -> mainTabBar.button.brandKit
            DIGITAL_CARDS -> mainTabBar.button.digitalCard
            SCHEDULE -> mainTabBar.button.schedulePost
            MORE -> mainTabBar.button.more
            TEAM -> mainNavigationHeader.button.team
            HELP_CENTER -> mainNavigationHeader.button.helpCenter
            SETTINGS -> mainNavigationHeader.button.settings
            SHARE -> mainNavigationHeader.button.shareApp
            RATE -> mainNavigationHeader.button.rateApp
            REQUEST_FEATURE -> mainNavigationHeader.button.requestFeature
            REPORT_ISSUE -> mainNavigationHeader.button.reportIssue
            TERMS -> mainNavigationHeader.button.terms
            PRIVACY -> mainNavigationHeader.button.privacy
            PDFS, VIDEOS -> null
        }

    /** The sections that show the carousel of feature banners above their content. */
    fun showsBannerCarousel(): Boolean = this == HOME || this == CREATE

    /** The sections with a banner area above their content; it holds the banner carousel. */
    fun showsBanner(): Boolean = showsBannerCarousel()

    /** The drawer shows the sections this app offers. */
    override val isVisible: Boolean get() = isEnabled()

    /** Whether this app offers the section. */
    fun isEnabled(): Boolean = when (this) {
        HOME, GENERATE, IMAGES -> !isPdfApp() && !isVideoApp && !isCardsApp()
        CREATE, BRAND_ASSETS, SCHEDULE -> !isPdfApp()
        DIGITAL_CARDS -> isCardsApp()
        PDFS -> isPdfApp()
        VIDEOS -> isVideoApp
        PROJECTS -> !isPdfApp() && !isVideoApp
        else -> true
    }

    companion object {
        /** The item listing the user's own work in this app: PDFs, videos or designs. */
        fun defaultProjectsItem(): DrawerItem = when {
            isPdfApp() -> PDFS
            isVideoApp -> VIDEOS
            else -> PROJECTS
        }

        fun projectsItem(): DrawerItem = defaultProjectsItem()

        val pdfItem: DrawerItem
            get() = PDFS

        /** Where imported files are listed. */
        val importsItem: DrawerItem
            get() = defaultProjectsItem()

        /** The item to post on the event bus to return to the user's work. */
        fun busEvent(): DrawerItem = defaultProjectsItem()
    }
}
