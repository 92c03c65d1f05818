/*
 * Shows the help center inside a container activity with a transparent toolbar, loads the app logo
 * into the layout if it has an ImageView with that id, and creates the help center fragment only
 * on a fresh start, labelled with the activity's title text.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.dorderio.app.Screen
import com.dorderio.app.utilities.loadAppLogo
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.withText

class HelpCenterActivity : ContainerActivity() {

    override val layoutResId = R.layout.activity_help_center

    override val toolbarMode = ContainerActivity.ToolbarMode.TRANSPARENT_TOOLBAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (contentView?.findViewById<View>(R.id.ivAppLogo) as? ImageView)?.loadAppLogo(true)

        // After recreation savedInstanceState is non-null, so no second help center fragment is
        // created or shown.
        if (savedInstanceState == null) {
            val fragment = Screen.HELP_CENTER.create()
            fragment.withText(titleText)
            showFragment(fragment)
        }
    }
}
