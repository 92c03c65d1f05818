/*
 * Shows the signed-in user's profile (username, about-me text, country and avatar) in a fragment's
 * views and makes the avatar and edit views open the profile editor. populateProfileInfo gathers
 * the stored values and passes them to applyProfileInfo, which writes each view and skips any that
 * are null. onResume and onEventMainThread refresh only while the fragment is not initialized and
 * the profile belongs to the current user. Implementers supply the fragment and the views.
 */
package com.dorderio.app.fragments

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.EditProfileActivity
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.currentCountryCode
import com.dorderio.app.utilities.currentUserId
import com.dorderio.app.utilities.isCountryLocked
import com.dorderio.app.utilities.withCountry
import com.dorderio.businesscards.R
import com.dorderio.core.base.animateIn
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getString
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.CircleTransformation
import com.dorderio.core.util.intentOf
import com.dorderio.core.util.into
import com.dorderio.core.util.loadResource
import com.dorderio.core.util.loadUrl
import kotlinx.coroutines.launch

interface UserProfile {
    val fragment: ScreenFragment
    val usernameView: TextView?
    val descriptionView: TextView?
    val countryView: TextView?
    val avatarView: ImageView?
    val editView: TextView?

    val userId: String
        get() = currentUserId()

    /**
     * Overridable hook; by default it re-reads the stored values.
     */
    fun refreshProfile() = populateProfileInfo()

    fun applyProfileInfo(username: String, description: String, countryCode: String, avatar: String) {
        usernameView?.text = username
        descriptionView?.text = description
        // When the country is locked, countryView keeps whatever text it already had.
        if (!isCountryLocked()) {
            // The raw code shows first and is replaced by the country name once withCountry
            // resolves it.
            countryView?.text = countryCode

            fragment.activity?.withCountry(countryCode) { countryView?.text = it.countryName }

            // Country isn't cached yet for the current user, so fetch it from their details
            if (Cache.details == null && userId == currentUserId()) {
                // Runs in the activity's lifecycle scope; only the first "country_code" value is
                // used, and a non-Success response leaves the text unchanged.
                fragment.activity?.lifecycleScope?.launch {
                    val response = Dorderio.userRepository.fetchUserDetails()
                    if (response is UserDetailsResponse.Success) {
                        response.data
                            ?.get("country_code")
                            ?.firstOrNull()
                            ?.let { code ->
                                fragment.activity?.withCountry(code) { countryView?.text = it.countryName }
                            }
                    }
                }
            }
        }

        // A blank or whitespace-only avatar URL falls back to the circular placeholder resource.
        val creator = (if (avatar.trim().isNotEmpty()) avatar.loadUrl()
        else loadResource(R.drawable.avatar_placeholder_circle))
            .placeholder(R.drawable.avatar_placeholder)
            .transform(CircleTransformation(userId))
        // animateIn runs only when the loader reports success.
        avatarView?.let { view ->
            creator.into(view) { loaded -> if (loaded) view.animateIn() }
        }
    }

    fun onResume() {
        if (!fragment.initialized && userId == currentUserId())
            refreshProfile()
    }

    fun onEventMainThread(event: BusEvent) {
        if (!fragment.initialized && userId == currentUserId() && event.command == "cmdNotifyProfileChanged")
            refreshProfile()
    }

    fun populateProfileInfo() {
        applyProfileInfo(
            getDefault().getString("username"),
            Cache.details?.get(BrandKitField.ABOUT_ME.key)?.firstOrNull() ?: "",
            currentCountryCode() ?: "",
            getDefault().getString("profile_picture")
        )
    }

    fun setClickListeners() {
        // Delegates to the edit view's listener, so a tap does nothing when editView is null.
        avatarView?.setOnClickListener { editView?.callOnClick() }
        editView?.setOnClickListener {
            // Skipped when the fragment has no activity.
            fragment.activity?.let { activity -> activity.startActivity(activity.intentOf<EditProfileActivity>()) }
        }
    }
}
