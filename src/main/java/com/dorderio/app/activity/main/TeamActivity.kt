/*
 * Hosts the team screen in a container activity. On first creation it shows the team screen,
 * handing it the intent's project JSON when there is one, and logs an analytics event. Later it
 * keeps the intent's project extra current whenever a matching project update arrives on the event
 * bus, so anything that reads the intent afterwards sees the latest project.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.activity.SkippableContainerActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.utilities.canSkipOnboarding
import com.dorderio.app.utilities.getProject
import com.dorderio.app.utilities.isOnboarding
import com.dorderio.app.utilities.isTeamSetupOptional
import com.dorderio.app.utilities.Analytics
import com.dorderio.businesscards.R
import com.dorderio.core.base.applyEnvironment
import com.dorderio.core.util.setArgs

class TeamActivity : SkippableContainerActivity() {

    /**
     * The skip-capable layout is used during onboarding when onboarding can be skipped, or
     * whenever team setup is optional; since && binds tighter than ||, isTeamSetupOptional alone
     * is enough to pick it.
     */
    override val layoutId: Int
        get() = if (isOnboarding() && canSkipOnboarding() || isTeamSetupOptional()) R.layout.activity_container_with_skip else R.layout.activity_container_toolbar

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        appBarLayout?.applyEnvironment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only on a fresh start, so a recreated activity neither shows the screen again nor
        // logs the event a second time.
        if (savedInstanceState == null) {
            if (intent.hasExtra("argProject"))
                showFragment(Screen.TEAM.create().apply { setArgs("argProject" to intent.getStringExtra("argProject")) })
            else
                showScreen(Screen.TEAM)

            Analytics.logEvent("manage_users")
        }

        setTitle(R.string.collaborate_with_team)
    }

    override fun onEventMainThread(event: BusEvent) {
        when (event.command) {
            "cmdUpdateProject" -> {
                // Only updates to the project this activity was opened with are kept; the update's
                // JSON replaces the extra.
                if (event.project == getProject(intent))
                    intent?.let { intent -> event.project?.let { intent.putExtra("argProject", it.toJson()) } }
            }
        }
    }
}
