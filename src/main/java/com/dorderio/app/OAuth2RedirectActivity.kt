/*
 * Handles an OAuth2 redirect URI opened in this app and passes its authorization code to the
 * server. The package prefix of the `state` parameter decides first whether the URI belongs to
 * another app, which then gets it forwarded. Otherwise a URI from a known app with a matching
 * state token has its query string sent in a GET request. Success posts a `cmdOAuth2Authorized`
 * bus event carrying the requester stored in prefs. A declined, tampered or unsupported redirect
 * just closes the activity, the last two after an error toast.
 */
package com.dorderio.app

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.BusEvent
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.shouldOmitCredentials
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.app.utilities.userPrefs
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getInt
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.packageName as appPackageName
import com.dorderio.core.util.UiComponent
import com.dorderio.core.util.error
import com.dorderio.core.util.info
import com.dorderio.core.util.pathName
import com.dorderio.core.util.prepareForLaunch
import com.dorderio.core.util.showToastOnUiThread

class OAuth2RedirectActivity : ToolbarActivity(), UiComponent {

    override val contentLayoutId: Int
        get() = R.layout.activity_container_no_toolbar

    /**
     * Base path for the server call; the redirect's query string is appended to it in `onCreate`.
     */
    fun oAuth2RedirectEndpoint(appThatPerformedRedirect: App) =
        "schedulepost/${appThatPerformedRedirect.pathName()}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val uri = intent.data

        if (uri == null)
            return finish()
        else {
            val uriString = uri.toString()
            info("Authorize: Redirect to $uriString")
            // Any URI containing "pdk" anywhere counts as Pinterest; every other URI leaves this
            // null and ends in the unsupported branch.
            val sourceApp = if (uriString.contains("pdk")) App.PINTEREST else null

            val state = uri.getQueryParameter("state")
            val validState = sourceApp?.oAuthState()
            // Read here and carried as the `count` of the success event.
            val requester = userPrefs.getInt("prefsKeyOAuth2Requester")

            // The state is expected as "package:token"; with no ':' the whole state is taken as
            // the package name.
            val stateAppPackageName = state?.substringBefore(':')

            // A null state skips forwarding and goes on to token validation.
            if (stateAppPackageName != null && stateAppPackageName != appPackageName) {
                // Forward to the owner of this state token
                info("Authorize: User opened wrong app, redirecting $uri to $stateAppPackageName")

                val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(stateAppPackageName)
                intent.prepareForLaunch()
                startActivity(intent)
                finish()
            } else if (sourceApp != null && state == validState) {
                // A matching state with no `code` parameter means the user declined.
                if (uri.getQueryParameter("code") == null) {
                    info("Authorize: User declined authorization")
                    return finish()
                } else {
                    info("Authorize: Authorization code received")
                    showProgress(R.string.processing)
                    // The activity finishes when this dialog is dismissed, after the server
                    // responds.
                    progressDialog?.setOnDismissListener { finish() }

                    // Pass the query string (including '?') on to the server
                    val endpoint = oAuth2RedirectEndpoint(sourceApp) + uriString.replaceBefore('?', "")

                    FirestarterK<String>(
                        lifecycleScope,
                        env = ServerConfig.env,
                        endpoint = endpoint,
                        method = MethodType.GET,
                        doNotAppendCredentials = shouldOmitCredentials(),
                        parseErrorResponse = true
                    ) {
                        // `isAlive()` keeps the response from touching an activity that has
                        // already been torn down.
                        if (it.status == 200 && isAlive()) {
                            info("Authorize: Authorization code redirected to server")
                            BusEvent("cmdOAuth2Authorized", count = requester, data = sourceApp).postDelayed(100)
                        } else if (isAlive()) {
                            info("Authorize: Unable to redirect authorization code to server, ${it.status}, ${it.result}")
                            showErrorToast()
                        }

                        // Runs for both success and failure, which in turn triggers the finishing
                        // dismiss listener.
                        hideProgress()
                    }
                }
            } else if (sourceApp != null) {
                // The source app is known, but the state does not match its expected token.
                error("Authorize: State token was tampered with ($state != $validState)")
                showToastOnUiThread("${R.string.terrible_failure.getStringResource()}\n${R.string.please_try_again_soon.getStringResource()}")
                finish()
            } else {
                error("Authorize: Unsupported URI $uri")
                showToastOnUiThread("${R.string.terrible_failure.getStringResource()}\n${R.string.please_try_again_soon.getStringResource()}")
                finish()
            }
        }
    }
}
