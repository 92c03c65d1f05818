/*
 * Shows a blocking update screen. The description names the app, the button opens the store
 * listing, and the back action ends the whole process instead of returning to earlier screens.
 * Custom and partner brands see the app name view in place of the logo.
 */
package com.dorderio.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.isCustomBrand
import com.dorderio.app.utilities.isPartnerBrand
import com.dorderio.app.utilities.openAppInStore
import com.dorderio.businesscards.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getStringWithArgs
import kotlin.LazyThreadSafetyMode
import kotlin.system.exitProcess

class ForceUpdateActivity : ToolbarActivity() {
    override val layoutId get() = R.layout.activity_force_update

    /**
     * Each view is looked up on first access and then cached. NONE mode takes no lock, so these
     * views are meant to be read from the main thread.
     */
    val descriptionView: TextView by lazy(LazyThreadSafetyMode.NONE) { findViewById<TextView>(R.id.tvDescription) }

    private val appNameView: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.tvAppName) }

    val appLogoView: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.ivAppLogo) }

    val updateButton: View by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.bUpdate) }

    // Going back from a forced update quits the app
    @SuppressLint("MissingSuperCall")
    override fun handleBackPress(): Boolean {
        exitProcess(0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        descriptionView.text = getStringWithArgs(R.string.update_text_s, SupportContact.appName)
        updateButton.setOnClickListener { openAppInStore() }

        // Both brand kinds swap the logo for the app name view. Other builds keep the layout's
        // default visibility.
        if (isCustomBrand() || isPartnerBrand()) {
            appLogoView.visibility = View.GONE
            appNameView.visibility = View.VISIBLE
        }
    }
}
