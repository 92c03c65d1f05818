/*
 * Shows the signed-in Instagram user's recent media in a picker and pages through it. fetchItems
 * either shows the sign-in button when no token is stored, or sends a GET through FirestarterK
 * and, when the response arrives, replaces or appends sorted Media items and saves the next-page
 * cursor in the shared pagination data. Token-expiry and error responses clear the list and bring
 * the sign-in button back. A reset of the account list hides the button and reloads from the first
 * page.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Screen
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Media
import com.dorderio.app.model.SocialTarget
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.Authenticator
import com.dorderio.app.utilities.Instagram
import com.dorderio.app.utilities.handleFetchError
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.toastError
import com.dorderio.businesscards.R
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getDefault
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.info
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.warn
import org.json.JSONObject

class InstagramPhotoPicker : MediaPicker(), Authenticator {

    override val screen = Screen.INSTAGRAM_PHOTO_PICKER

    override val layoutRes = R.layout.fragment_instagram_photo_picker

    override fun setProgressVisibility(visibility: Int) = super<MediaPicker>.setProgressVisibility(visibility)

    /**
     * The button's visibility also serves as the signed-out flag that emptyMessage and
     * emptyMessageRes read.
     */
    private val signInView: View? by FragmentLazyView<View>(this, R.id.bLogin, true)

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        imagePicker.imageList.instagram.set(recyclerView)
        imagePicker.button.signInToInstagram.set(signInView)
        signInView?.setOnClickListener {
            signIn(App.INSTAGRAM, getDefault().getBoolean("prefsKeyInstagramSignedIn"))
        }
    }

    /**
     * While the sign-in button is shown, the empty text names Instagram; otherwise it is blank and
     * emptyMessageRes supplies the parent's resource.
     */
    override val emptyMessage: String
        get() = if (signInView?.visibility == View.VISIBLE)
            getStringWithArgs(R.string.sign_in_to_s_to_use_your_photos, App.INSTAGRAM.displayName)
        else ""

    /**
     * Returns 0 while the button is visible, pairing with the formatted emptyMessage above.
     */
    override val emptyMessageRes: Int
        get() = when {
            signInView?.visibility == View.VISIBLE -> 0
            else -> super.emptyMessageRes
        }

    override fun fetchItems(refresh: Boolean) {
        // Without a live view there is nowhere to show results.
        if (!hasActiveView) return

        val user = Instagram.getUser()
        // A refresh ignores any stored cursor, so after two pages it starts again from the first
        // page.
        val cursor = if (refresh) null else getPaginationData().cursor
        when (user?.token) {
            null -> {
                // No token means no request is made: the list reloads unchanged and the sign-in
                // button appears.
                reloadAndNotify()

                signInView?.visibility = View.VISIBLE
            }
            else -> {
                // The first page uses a relative path with count=30 and the token, joined to the
                // base URL in env.
                val endpoint =
                    cursor ?: "users/self/media/recent/?count=30&access_token=${user.token}"
                // A cursor is already a full next page URL, so it needs no base URL
                val env = if (cursor == null) "https://api.instagram.com/v1/" else ""

                FirestarterK<JSONObject>(
                    lifecycleScope,
                    endpoint = endpoint,
                    env = env,
                    method = MethodType.GET,
                    doNotAppendCredentials = true,
                    parseErrorResponse = true
                ) { result ->
                    val array = result.result?.optJSONArray("data")

                    // The response can arrive after the view is gone, so UI changes are skipped,
                    // but reloadAndNotify below still runs.
                    if (hasActiveView) {
                        // Expiry is checked before the status code, so an expired token shows the
                        // sign-in button without calling handleFetchError.
                        if (result.result?.optJSONObject("meta")?.optString("error_type") == "OAuthAccessTokenException") {
                            info("Instagram token expired: ${result.result}")

                            setItems(listOf())

                            signInView?.visibility = View.VISIBLE
                        } else if (result.status >= 300) {
                            warn("Instagram photos error: ${result.result}")

                            setItems(listOf())

                            signInView?.visibility = View.VISIBLE
                            activity.handleFetchError()
                        } else if (array == null) {
                            toastError()
                        } else if (array.length() > 0)
                        {
                            val newItems = ArrayList<Media>()
                            array.mapObjectsTo(newItems, Media.Companion::fromInstagramMedia)
                            // Sorting happens per page before adding, so order holds only within
                            // each page.
                            newItems.sortWith(PickedMediaComparator(this@InstagramPhotoPicker))

                            if (refresh)
                                setItems(newItems)
                            else
                                addItems(newItems)

                            // A missing next_url stores null, which ends paging through morePages;
                            // the !! holds because array was read from this same non-null result.
                            getPaginationData().cursor =
                                result.result!!.optJSONObject("pagination")?.optStringOrNull("next_url")
                            getPaginationData().morePages = getPaginationData().cursor != null
                        } else {
                            // An empty page clears the list only on refresh; either way paging
                            // stops.
                            if (refresh)
                                setItems(listOf())
                            getPaginationData().cursor = null
                            getPaginationData().morePages = false
                        }
                    }

                    reloadAndNotify()
                }
            }
        }
    }

    fun setFooterVisibility(visibility: Int) {
        setMainProgressVisibility(visibility)
    }

    override val toolbarActivity get() = super<MediaPicker>.toolbarActivity

    override fun onEventMainThread(event: BusEvent) {
        // Both supertypes handle each event, MediaPicker first.
        super<MediaPicker>.onEventMainThread(event)
        super<Authenticator>.onEventMainThread(event)
    }

    override fun List<SocialTarget>.onItemsReset() {
        // Hiding the button first lets fetchItems show it again only if there is still no token.
        signInView?.visibility = View.GONE
        setMainProgressVisibility(View.GONE)
        refresh()

        fetchItems(true)
    }

    override fun onAuthenticatorConnected(app: App, y: Boolean) {
        super<Authenticator>.onAuthenticatorConnected(app, y)
    }

    override fun onAuthenticatorStateChanged(app: App, signedInBefore: Boolean, signedInNow: Boolean) {
        super.onAuthenticatorStateChanged(app, signedInBefore, signedInNow)
    }

    override fun onAccountChanged(account: SocialTarget) {
        super<Authenticator>.onAccountChanged(account)
    }
}
