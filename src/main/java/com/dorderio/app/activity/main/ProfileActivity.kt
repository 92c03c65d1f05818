/*
 * Shows a user's profile by placing a friend-projects fragment that carries the user id and
 * optional list index from the intent, and closes itself when no user id arrives. Before that it
 * pulls the container up by setting its top margin from the scroll container's position.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.Screen
import com.dorderio.businesscards.R
import com.dorderio.core.activity.SearchContainerActivity
import com.dorderio.core.util.withIndex
import com.dorderio.core.util.withStringId
import kotlin.LazyThreadSafetyMode

class ProfileActivity : SearchContainerActivity() {

    override val layoutResId: Int
        get() = R.layout.activity_profile

    /**
     * Looked up once on first use, with no locking.
     */
    private val containerView: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.container) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.users_profile)

        // Margin is top minus height, e.g. top 0 and height 200 give -200. The cast throws if the
        // params are not MarginLayoutParams.
        findViewById<View>(R.id.scrollContainer)?.let { scrollView ->
            (containerView.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                scrollView.top - scrollView.layoutParams.height
        }

        if (savedInstanceState == null) {
            // The user and the list position come as the "item" and "index" extras
            val userId = itemExtra

            if (userId != null) {
                val fragment = Screen.FRIEND_PROJECTS.create()
                fragment.withStringId(userId)
                // A missing or non-Int index passes null.
                fragment.withIndex(intent?.extras?.get("index") as? Int)
                showFragment(fragment)
            } else {
                // With no user there is nothing to show.
                finish()
            }
        }
    }
}
