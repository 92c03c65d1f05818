/*
 * Shows the user's video projects by adapting UserProjects. It turns off the empty state,
 * pagination and pro features, and supplies an empty item list from getItemsOrNull. A click on a
 * video project while brandKitContext is set or publishToYouTube is true asks the user to edit or
 * add with defaults; every other click goes to the superclass handler. A successful result for
 * request code 9100 navigates back through goBack2.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import com.dorderio.app.Screen
import com.dorderio.app.model.MediaItem
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.SupportContact
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs

@Suppress("CanBeVal", "PrivatePropertyName")
class UserVideos : UserProjects() {
    private val _screen = Screen.USER_VIDEOS

    /**
     * The message names the support contact through SupportContact.displayName().
     */
    fun permissionRationale(): String = getStringWithArgs(R.string.s_needs_access_to_your_gallery_for_you_to_use_your_videos, SupportContact.displayName())

    override fun showsVideos() = true

    override fun getItemsOrNull(): List<MediaItem> = emptyList()

    override fun onProjectClick(position: Int, project: MediaItem): Boolean {
        var handled = false

        // Both conditions must hold, so a project that is not a VideoProject always falls through
        // to the superclass.
        if ((brandKitContext != null || publishToYouTube) && project is VideoProject) {
            askUserToEditOrAddWithDefaults(project)
            handled = true
        }

        if (!handled)
            handled = super.onProjectClick(position, project)

        // True when this override or the superclass handler handled the click.
        return handled
    }

    override val isEmptyStateVisible: Boolean get() = false

    /**
     * Returns 0 because the empty state is never shown.
     */
    override val emptyMessageRes: Int
        get() = 0

    override fun isPaginationEnabled(): Boolean = false

    fun isInFolder(): Boolean = false

    fun supportsSelection(): Boolean = false

    override fun showsBanners() = super.showsBanners()

    override val isPro: Boolean get() = false

    fun supportsFolders(): Boolean = false

    override val screen: Screen
        get() = _screen

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 9100 && resultCode == Activity.RESULT_OK)
            goBack2()
    }
}
