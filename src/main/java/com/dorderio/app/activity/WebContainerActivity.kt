/*
 * Shows a web screen fragment inside a container activity that has a transparent toolbar, a black
 * status bar and no title.
 */
package com.dorderio.app.activity

import android.graphics.Color
import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.applyVerticalInsetPadding
import com.dorderio.core.util.withText

open class WebContainerActivity : ContainerActivity() {

    override val toolbarMode: ToolbarMode
        get() = ToolbarMode.TRANSPARENT_TOOLBAR

    override val statusBarColor: Int
        get() = Color.BLACK

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(null)

        (toolbarView() ?: headerView())?.applyVerticalInsetPadding(true)

        // The fragment is added only on first creation, so a restored activity keeps its existing
        // fragment rather than stacking a second one.
        if (savedInstanceState == null)
            showFragment(Screen.WEB.create().withText(text))
    }
}
