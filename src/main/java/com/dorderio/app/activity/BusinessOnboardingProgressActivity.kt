/*
 * Hosts the business onboarding progress screen in a toolbar-less container, copying the company
 * id and the customization workspace value from the launching intent into the new fragment's
 * arguments.
 */
package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.putExtras

class BusinessOnboardingProgressActivity : ContainerActivity() {
    override val toolbarMode: ContainerActivity.ToolbarMode = ToolbarMode.NO_TOOLBAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // -1 marks a missing company id, since the fragment always receives this key.
        val companyId = intent.getLongExtra("argCompanyId", -1L)
        // May be null and is passed on as is.
        val urlToBrandCustomizationFlow = intent.getStringExtra("argOnboardingWorkspaceForCustomization")

        val screen = Screen.BUSINESS_ONBOARDING_PROGRESS
        // Only on first creation, so a recreated activity doesn't build the screen again.
        if (savedInstanceState == null)
            showFragment(screen.create().apply {
                putExtras(
                    "argCompanyId" to companyId,
                    "argOnboardingWorkspaceForCustomization" to urlToBrandCustomizationFlow
                )
            })
    }
}
