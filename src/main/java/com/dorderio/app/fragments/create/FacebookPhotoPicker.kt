/*
 * A media picker fragment that signs the user in to Facebook, lets them choose an album, and pages
 * through that album's photos. Sign-in goes through requestFacebookPermissions: if every requested
 * permission is granted, the sign-in views are hidden and the photos are refreshed or album
 * loading is scheduled; otherwise resetToSignIn runs. A "cmdLoadFacebookAlbum" bus event sets
 * album and calls onRefresh, and fetchItems then pages through "$albumId/photos" with Graph
 * requests, keeping the next-page request in the recycler pagination data. The album field is the
 * shared state: it decides which container is visible and feeds dataKey and isPro, and it is saved
 * as JSON across recreation.
 */
package com.dorderio.app.fragments.create

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.CoverItem as FacebookAlbum
import com.dorderio.app.model.Media
import com.dorderio.app.model.getRecyclerPaginationData
import com.dorderio.app.scheduleTask
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.createCallbackManager
import com.dorderio.app.utilities.getCurrentTokenSafely
import com.dorderio.app.utilities.handleActivityResult
import com.dorderio.app.utilities.handleGraphError
import com.dorderio.app.utilities.hasAllPermissions
import com.dorderio.app.utilities.isDisclaimerExempt
import com.dorderio.app.utilities.isTermsAccepted
import com.dorderio.app.utilities.loginWithReadPermissions
import com.dorderio.app.utilities.mapGraphData
import com.dorderio.app.utilities.setDataProcessingConsent
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.unregisterLoginCallback
import com.dorderio.businesscards.R
import com.dorderio.core.base.AppHooks
import com.dorderio.core.base.getStringRes
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.fromHtml
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.hasActiveView
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showToastResFromFragment
import com.dorderio.core.util.toJson
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException

class FacebookPhotoPicker : MediaPicker() {
    /**
     * The album whose photos are listed, or null while the album picker or sign-in is showing. It
     * is set by the bus event, restored from saved state, and cleared by resetToSignIn and back
     * navigation.
     */
    var album: FacebookAlbum? = null

    override val screen = Screen.FACEBOOK_PHOTO_PICKER

    val albumPickerContainer: View? by FragmentLazyView(this, R.id.albumPickerContainer, true)
    private val loginButton: TextView? by FragmentLazyView(this, R.id.bLogin, true)
    private val disclaimerText: TextView? by FragmentLazyView(this, R.id.tvDisclaimer, true)
    private val callbackManager = createCallbackManager()

    /** The media picked so far in this picker. */
    private val pickedMedia: List<Media> get() = viewModel.state.value.selection.mapNotNull { it.media }

    override val isHeaderShown get() = super.isHeaderShown && albumPickerContainer?.visibility != VISIBLE
    /**
     * emptyMessage and emptyMessageRes work as a pair: while the sign-in button shows, the
     * formatted text is used and the resource is 0; otherwise the text is empty and the superclass
     * resource applies.
     */
    override val emptyMessage get() = if (loginButton?.visibility == VISIBLE) getStringWithArgs(R.string.sign_in_to_s_to_use_your_photos, App.FACEBOOK.title) else ""
    override val emptyMessageRes get() = if (loginButton?.visibility == VISIBLE) 0 else super.emptyMessageRes

    /**
     * fromOnCreate is true only for the automatic check at view creation, so a refusal there shows
     * no toast.
     */
    fun requestFacebookPermissions(fromOnCreate: Boolean = false) {
        // Pressing sign in while the disclaimer is visible counts as agreeing to data processing.
        if (disclaimerText?.visibility == VISIBLE)
            setDataProcessingConsent(true)
        val permissions = setOf("public_profile", "user_photos")

        loginWithReadPermissions(callbackManager, permissions) { token, secondCall ->
            if (permissions.hasAllPermissions(secondCall)) {
                loginButton?.visibility = GONE
                disclaimerText?.visibility = GONE
                // The album picker is shown only when no album is chosen; with a restored album,
                // the photos refresh directly instead.
                albumPickerContainer?.visibility = VISIBLE.takeIf { album == null } ?: GONE

                if (album != null)
                    onRefresh()
                else
                    scheduleTask("cmdLoadFacebookAlbums")
            } else {
                resetToSignIn()

                if (!fromOnCreate)
                    showToastResFromFragment(R.string.please_accept_all_the_requested_permissions_to_continue)
            }
        }
    }

    fun resetToSignIn() {
        album = null
        loginButton?.visibility = VISIBLE
        // The disclaimer is shown only when the user is neither exempt nor has already accepted
        // the terms.
        disclaimerText?.visibility = GONE.takeIf { isDisclaimerExempt() || isTermsAccepted() } ?: VISIBLE
        albumPickerContainer?.visibility = GONE
        clearItems()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        super.onViewCreated2(savedInstanceState)

        with(imagePicker.imageList) {
            imagePicker.imageList.facebook.set(recyclerView)
        }

        with(imagePicker.button) {
            imagePicker.button.signInToFacebook.set(loginButton)
        }

        if (savedInstanceState != null) {
            // Reads back the JSON that onSaveInstanceState stored under "item"; a restored album
            // keeps the album picker hidden so its photos stay on screen.
            album = savedInstanceState.getString("item")?.fromJson(object : TypeToken<FacebookAlbum>() {})

            if (album != null)
                albumPickerContainer?.visibility = GONE
        } else {
            // On first creation only, the album picker child is attached to its container; after
            // recreation it is left as it was.
            showChild(Screen.FACEBOOK_ALBUM_PICKER, R.id.albumPickerContainer)
        }

        loginButton?.setOnClickListener {
            requestFacebookPermissions()
        }
        // Reuses the long sign-in label by swapping the word "Google" for the Facebook title.
        loginButton?.text = getStringRes(R.string.common_signin_button_text_long).replace("Google", App.FACEBOOK.title)
        disclaimerText?.run {
            text = getStringWithArgs(R.string.by_continuing_you_agree_to_the_s1_terms_of_service_and_s2_privacy_policy, SupportContact.termsOfServiceUrl, SupportContact.privacyPolicyUrl).fromHtml()

            // Links in the disclaimer open in WebContainerActivity, with the URL passed under the
            // "text" extra.
            activity?.let { parentActivity ->
                SelectableLinkMovementMethod.applyTo(parentActivity, this, false) { link ->
                    context?.run {
                        startActivity(createIntent(this, WebContainerActivity::class.java, "text" to link))
                    }
                }
            }
        }

        // On first creation, an existing token re-checks permissions silently; without a token the
        // sign-in state is shown.
        if (savedInstanceState == null) {
            if (getCurrentTokenSafely() != null)
                requestFacebookPermissions(true)
            else
                resetToSignIn()
        }
    }

    override fun fetchItems(refresh: Boolean) {
        val albumId = album?.id

        // With no album or no live view there is nothing to load, so only the refresh indicator is
        // ended.
        if (albumId == null || !hasActiveView())
            finishRefresh()
        else {
            if (!isDisclaimerExempt() && !isTermsAccepted() && !FacebookSdk.isInitialized())
                setDataProcessingConsent(true)

            try {
                // Requests run under this app's Facebook credentials; the previous ones are restored afterwards
                val configuredApplicationId = getStringRes(R.string.facebook_oauth_app_id)
                val defaultApplicationId = FacebookSdk.getApplicationId()
                val defaultClientToken = FacebookSdk.getClientToken()
                // Credentials are swapped only when the configured id differs from the SDK's; when
                // they match, nothing is changed or restored.
                val overrideApplicationId = configuredApplicationId != defaultApplicationId

                if (overrideApplicationId) {
                    FacebookSdk.setApplicationId(configuredApplicationId)
                    FacebookSdk.setClientToken(getStringRes(R.string.facebook_oauth_client_token))
                }

                try {
                    // A non-refresh call continues from the stored next-page request; a refresh,
                    // or no stored request, starts again at the first page.
                    val request = (if (!refresh) getRecyclerPaginationData(this).nextRequest as? GraphRequest else null)
                            ?: GraphRequest.newGraphPathRequest(getCurrentTokenSafely(), "$albumId/photos", null)

                    request.callback = GraphRequest.Callback { response ->
                        val error = response.handleGraphError(activity)

                        if (!error) {
                            val items = ArrayList<Media>()
                            response.mapGraphData(items, Media.Companion::fromFacebookMedia)
                            // Photos already in the selection are dropped, so they are not offered
                            // a second time.
                            items.removeAll { pickedMedia.contains(it) }

                            getRecyclerPaginationData(this).let {
                                it.nextRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT)
                                // morePages turns false once Graph returns no next-page request,
                                // which ends paging.
                                it.morePages = it.nextRequest != null
                            }

                            // A refresh replaces the list, while a later page is appended to it.
                            if (refresh)
                                setItems(items)
                            else
                                addItems(items)

                            finishRefresh()
                            AppHooks.recyclerCache?.onItemsLoaded(this)
                        } else {
                            finishRefresh()

                            // Only errors that carry a recovery message send the user back to
                            // sign-in; other errors just end the refresh.
                            if (response.error?.errorRecoveryMessage != null)
                                resetToSignIn()
                        }
                    }

                    // The fields parameter is set before executeAsync so that it is part of the
                    // request that is sent.
                    request.parameters.putString("fields", "images,created_time,name")
                    request.executeAsync()
                } finally {
                    // The finally block runs as soon as the request is queued, or if building it
                    // throws, so the SDK's own credentials are always put back.
                    if (overrideApplicationId) {
                        FacebookSdk.setApplicationId(defaultApplicationId)
                        FacebookSdk.setClientToken(defaultClientToken)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                logThrowable(6, e)
            }
        }
    }

    /**
     * Adding the album id to the key keeps each album's cached list apart.
     */
    override val dataKey: String get() = super.dataKey + (album?.id ?: "")

    override fun onBackPressed(): Boolean {
        if (super.onBackPressed())
            return true

        // Back from a photo list, when neither sign-in nor the album picker is showing, returns to
        // the album picker and clears the photos.
        if (hasActiveView() && loginButton?.visibility != VISIBLE && albumPickerContainer?.visibility != VISIBLE) {
            albumPickerContainer?.visibility = VISIBLE
            album = null
            clearItems()
            return true
        }

        return false
    }

    /**
     * Pro status applies only while an album is open.
     */
    override val isPro get() = album != null && super.isPro

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding the result to the callback manager completes the login started by
        // loginWithReadPermissions.
        callbackManager.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The login callback is unregistered before destruction so that it is not invoked on a
        // dead fragment.
        callbackManager.unregisterLoginCallback()
        super.onDestroy()
    }

    override fun onEventMainThread(event: BusEvent) {
        super.onEventMainThread(event)
        when (event.command) {
            "cmdShowFacebookSignIn" -> {
                resetToSignIn()
            }
            "cmdPickerOnActivityResult" -> {
                // Replays an activity result that came over the bus: count is the request code,
                // data the result code and extra the intent.
                onActivityResult(event.count, event.data as Int, event.extra as? Intent)
            }
            "cmdLoadFacebookAlbum" -> {
                album = event.data as FacebookAlbum
                albumPickerContainer?.visibility = GONE
                onRefresh()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This is saved under the same "item" key that onViewCreated2 reads back.
        album?.let { outState.putString("item", it.toJson()) }
    }

    override val layoutRes = R.layout.fragment_facebook_photo_picker
}
