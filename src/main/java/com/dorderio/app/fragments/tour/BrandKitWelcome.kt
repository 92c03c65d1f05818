/*
 * Fills the brand-kit welcome screen. The title is formatted with productName. Only under a German
 * locale is the literal "Welcome" set on tvWelcomeGerman; other locales keep that view's layout
 * text.
 */
package com.dorderio.app.fragments.tour

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.utilities.currentLocale
import com.dorderio.app.utilities.productName
import com.dorderio.businesscards.R
import com.dorderio.core.base.getStringWithArgs
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.FragmentLazyView
import java.util.Locale

class BrandKitWelcome : ScreenFragment(), Deferrable {

    override val screen
        get() = Screen.BRAND_KIT_WELCOME

    override val layoutRes: Int
        get() = R.layout.fragment_brand_kit_welcome

    private val welcomeGermanText = FragmentLazyView<TextView>(this, R.id.tvWelcomeGerman)
    private val titleText = FragmentLazyView<TextView>(this, R.id.tvTitle)

    /**
     * Lint is suppressed because a hardcoded literal is assigned below.
     */
    @SuppressLint("SetTextI18n")
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        // Only the language is compared, so any German region (de-AT, de-CH) qualifies.
        if (currentLocale().language == Locale.GERMAN.language)
            welcomeGermanText.value.text = "Welcome"

        titleText.value.text = getStringWithArgs(R.string.welcome_to_premium_s, productName)
    }
}
