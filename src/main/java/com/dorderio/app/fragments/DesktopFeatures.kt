/*
 * Shows a screen with the company's web address, which can be copied as an https link, and a
 * button that closes the activity. The address is built once, on first use, from the current
 * company's domain and the host part of AppConfig.baseUrl. A seat-management section is made
 * visible only for company admins.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.utilities.currentCompany
import com.dorderio.app.utilities.isCompanyAdmin
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.copyToClipboard

class DesktopFeatures : ScreenFragment() {
    override val screen = Screen.DESKTOP_FEATURES

    override val layoutRes = R.layout.fragment_desktop_features

    private val domain by lazy {
        computeCompanyDomain()
    }

    override fun onViewCreated2(savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.bDomain).apply {
            text = domain

            setOnClickListener {
                context?.copyToClipboard("https://$domain", R.string.link_copied_to_clipboard, R.string.error)
            }
        }

        requireView().findViewById<View>(R.id.bGotIt).setOnClickListener {
            activity?.finish()
        }

        // For anyone who is not an admin, the section keeps the visibility set in the layout.
        if (isCompanyAdmin())
            requireView().findViewById<View>(R.id.llManageSeats).isVisible = true
    }

    companion object {
        fun computeCompanyDomain(): String {
            return currentCompany()?.domain?.let { "$it.${AppConfig.baseUrl.substringAfter("//").substringBefore("/")}" } ?: ""
        }
    }

}
