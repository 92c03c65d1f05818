/*
 * Hosts the open source licenses screen, using the "ABOUT_LIBRARIES_TITLE" extra as its title.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.activity.ContainerActivity

class OpenSourceLicensesActivity : ContainerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = intent.getStringExtra("ABOUT_LIBRARIES_TITLE")

        // Passes every intent extra on as the fragment's arguments.
        showFragment(Screen.OPEN_SOURCE_LICENSES.create().apply { arguments = intent.extras })
    }
}
