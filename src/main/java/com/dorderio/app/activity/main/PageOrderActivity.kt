/*
 * Hosts the page-order screen: when capture is restricted and this device is not exempt, it blocks
 * screenshots, then titles itself from the project in the intent and places a page-order fragment
 * built from the intent's extras. The fullscreen menu's item is handed to
 * pageOrder.button.fullscreen once the menu exists.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.Menu
import android.view.WindowManager
import com.dorderio.app.Screen
import com.dorderio.app.utilities.isScreenCaptureExempt
import com.dorderio.app.utilities.isScreenCaptureRestricted
import com.dorderio.app.utilities.projectFromIntent
import com.dorderio.app.utilities.test.pageOrder
import com.dorderio.businesscards.R
import com.dorderio.core.base.applyVerticalInsetPadding
import com.dorderio.core.util.info
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class PageOrderActivity : Hilt_PageOrderActivity() {

    override fun isSearchable() = false

    override val menuResId: Int
        get() = R.menu.fullscreen

    override fun onCreate(savedInstanceState: Bundle?) {
        if (isScreenCaptureRestricted() && !isScreenCaptureExempt())
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)  // Block screenshots, set before super.onCreate

        super.onCreate(savedInstanceState)

        info("PageOrder onCreate")

        val intentProject = projectFromIntent(intent)
        // Without a project in the intent the title is set to null.
        title = intentProject?.title

        appBarLayout?.applyVerticalInsetPadding(true)

        // Only on a fresh start, so a recreated activity keeps the fragment the framework restored
        // instead of adding a second one.
        if (savedInstanceState == null) {
            showFragment(Screen.PAGE_ORDER.create().apply { arguments = intent.extras })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val allow = super.onCreateOptionsMenu(menu)
        // The superclass must inflate the menu first; if it lacks the fullscreen id, findItem
        // gives null.
        pageOrder.button.fullscreen.set(menu.findItem(R.id.fullscreen))
        return allow
    }
}
