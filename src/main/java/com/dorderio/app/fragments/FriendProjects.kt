/*
 * Shows another user's project list under a profile header with a follow button that moves between
 * not following, requested and following. The follow state is seeded from the fragment's index
 * extra in onCreate. On resume, a cached profile replaces it, and after each friends/add or
 * friends/remove POST it is changed again, written to the cache through updateCachedFollowState
 * and reapplied with loadProfile. The UserProfile overrides hand this fragment's header views to
 * the inherited profile code. Global Dorderio state is set when the view is created, and onStop
 * clears profileUserId and the trial flag.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.updateCachedFollowState
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.showLoginDialogOn
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.indexExtra
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.showToast
import com.dorderio.core.util.stringIdExtra
import com.dorderio.core.util.verbose
import okhttp3.FormBody
import org.json.JSONObject

class FriendProjects : UserProjects(), UserProfile {
    override val screen = Screen.FRIEND_PROJECTS

    private val followButton: TextView? by FragmentLazyView<TextView>(this, R.id.bProfileAction, true)
    private val profileNameView: TextView? by FragmentLazyView<TextView>(this, R.id.tvProfileName, true)
    private val profileDescriptionView: TextView? by FragmentLazyView<TextView>(this, R.id.tvProfileDescription, true)
    private val profileCountryView: TextView? by FragmentLazyView<TextView>(this, R.id.tvProfileCountry, true)
    private val profilePictureView: ImageView? by FragmentLazyView<ImageView>(this, R.id.ivProfilePicture, true)

    /**
     * Last profile object received, kept so populateProfileInfo can apply it again; null until
     * loadProfile gets a non-null result.
     */
    private var profile: JSONObject? = null

    // 1 = not following, 2 = follow requested, 3 = following
    private var followState = -1

    private var hasNoProjects = false

    /**
     * Read once from the string id extra and stored in the backing field; the !! throws if the
     * fragment was opened without that extra.
     */
    override var userId: String = ""
        get() = field.ifEmpty { stringIdExtra()!!.also { field = it } }

    val asUserProjects: FriendProjects
        get() = this

    override val fragment: FriendProjects
        get() = this

    override val usernameView: TextView?
        get() = profileNameView

    override val descriptionView: TextView?
        get() = profileDescriptionView

    override val countryView: TextView?
        get() = profileCountryView

    override val avatarView: ImageView?
        get() = profilePictureView

    override val editView: TextView?
        get() = followButton

    override val layoutRes: Int get() = R.layout.fragment_list_and_profile

    fun isPaidAdsEnabled() = false

    /**
     * Picks the user-specific empty message only while hasNoProjects is true, otherwise the
     * inherited one.
     */
    override val emptyMessageRes: Int
        get() = if (hasNoProjects)
            R.string.this_user_does_not_seem_to_have_any_projects
        else
            super.emptyMessageRes

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Seeds the button state from the launch extra, so the label is right before any profile
        // data arrives.
        followState = indexExtra()
    }

    override fun onResume() {
        // A cached profile takes priority over the extra; without one, the button is labelled from
        // the current followState.
        val cachedProfile = Cache.userProfiles[userId]
        if (cachedProfile != null)
            loadProfile(cachedProfile)
        else
            updateFollowButton()

        // Both supertypes define onResume, so each is called explicitly and both run, list first
        // and then profile.
        super<UserProjects>.onResume()
        super<UserProfile>.onResume()
    }

    override fun onStop() {
        super.onStop()
        verbose("stopping - erasing profile info")
        Dorderio.profileUserId = ""
        Dorderio.setTrialActive(false)
    }

    override fun onEventMainThread(event: Event) {
        super<UserProjects>.onEventMainThread(event)
        super<UserProfile>.onEventMainThread(event)
    }

    fun loadProfile(result: JSONObject?) {
        if (result == null)
            return

        // getJSONObject throws if the result has no "profile" object.
        profile = result.getJSONObject("profile")

        populateProfileInfo()

        // The string "1" maps to 3 (following) and "0" to 2 (requested); a missing key or any
        // other value gives 1. For example, {"follow":"0"} labels the button Requested.
        followState = when {
            result.has("follow") && result.getString("follow") == "1" -> 3
            result.has("follow") && result.getString("follow") == "0" -> 2
            else -> 1
        }

        updateFollowButton()
    }

    override fun populateProfileInfo() {
        if (profile != null) {
            applyProfileInfo(
                profile!!.optString("username"),
                profile!!.optString("about"),
                profile!!.optString("country_id"),
                profile!!.optString("profile_picture")
            )
        }
    }

    private fun updateFollowButton() {
        // Does nothing while the view is absent; onResume and loadProfile call this again later.
        val button = followButton ?: return

        // Each takeIf yields null unless its state matches, so any value outside 1..3, such as the
        // initial -1, falls through to the follow label.
        button.setText(
            R.string.follow.takeIf { followState == 1 }
                ?: R.string.requested.takeIf { followState == 2 }
                ?: R.string.unfollow.takeIf { followState == 3 }
                ?: R.string.follow
        )
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        setupProfileAction()

        // Both calls run only once the view exists; onStop resets the trial flag.
        Dorderio.setUserCountry(userId)
        Dorderio.setTrialActive(true)
        verbose("setting main activity profile user id: $userId")
    }

    fun setupProfileAction() {
        followButton?.setOnClickListener {
            // Clicks do nothing unless isSubscribed; the action runs inside the block passed to
            // showLoginDialogOn. State 2 asks for confirmation before revoking, and any other
            // state value is ignored.
            if (isSubscribed) {
                showLoginDialogOn {
                    when (followState) {
                        1 -> followThisUser()
                        2 -> showAlert(R.string.you_have_requested_to_follow_this_user_revoke_request_q, R.string.revoke_follow_request_q) {
                            positiveButton(R.string.yes) { unfollowThisUser() }
                            negativeButton(R.string.no) {}
                        }.showDialog()
                        3 -> unfollowThisUser()
                    }
                }
            }
        }
    }

    private fun followThisUser() {
        setMainProgressVisibility(View.VISIBLE)

        val body = FormBody.Builder()
            .add("id", userId)
            .build()

        FirestarterK(endpoint = "friends/add", params = body, method = MethodType.POST) { result ->
            setMainProgressVisibility(View.GONE)
            // The progress indicator is hidden first, but if the view is gone by the time the
            // response arrives, no state, toast or cache change happens.
            if (!hasActiveView())
                return@FirestarterK
            val response = result.result

            if (response != null && response.has("success") && response.getBoolean("success")) {
                // A successful response with status false means the request is pending (state 2);
                // status true or absent means following (state 3).
                if (response.has("status") && !response.getBoolean("status")) {
                    followState = 2
                    showToast(R.string.follow_request_sent)
                } else {
                    followState = 3
                    showToast(R.string.finished)
                }

                // The cache update's return value is fed back through loadProfile; if it is null,
                // loadProfile returns without relabelling the button.
                loadProfile(updateCachedFollowState(userId, followState))
            } else if (response?.has("unable") == true && response.getBoolean("unable")) {
                showToast(response.getString("message"))
            } else {
                showError()
            }
        }
    }

    fun unfollowThisUser() {
        setMainProgressVisibility(View.VISIBLE)

        val body = FormBody.Builder()
            .add("id", userId)
            .build()
        FirestarterK(endpoint = "friends/remove/", params = body, method = MethodType.POST) { result ->
            setMainProgressVisibility(View.GONE)
            if (!hasActiveView())
                return@FirestarterK
            val response = result.result

            if (response != null && response.getBoolean("success")) {
                // Unfollowing, and revoking a pending request through the state 2 dialog, both
                // return to state 1.
                followState = 1
                showToast(R.string.finished)

                loadProfile(updateCachedFollowState(userId, followState))
            } else
                showError()
        }
    }
}
