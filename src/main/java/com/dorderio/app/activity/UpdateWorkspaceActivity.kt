/*
 * Container activity without a toolbar that opens the update-workspace screen.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.activity.ContainerActivity

class UpdateWorkspaceActivity : ContainerActivity() {
    override val toolbarMode = ContainerActivity.ToolbarMode.NO_TOOLBAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On recreation the saved state is not null, so showScreen is not called a second time.
        if (savedInstanceState == null)
            showScreen(Screen.UPDATE_WORKSPACE)
    }
}
