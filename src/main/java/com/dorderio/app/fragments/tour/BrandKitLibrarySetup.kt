/*
 * Each of five buttons is bound in onViewCreated2 to one target Screen; the fonts button goes to
 * FONT_PICKER rather than a brand-kit screen. The shared openScreen extension builds that screen's
 * fragment and tags it with this screen's brandKitContext. It then swaps the fragment into
 * R.id.container with an opening transition.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.businesscards.R
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.FragmentLazyView
import com.dorderio.core.util.addArgument
import com.dorderio.core.util.toolbarActivity

/**
 * A screen allowing the user to start building their brand kit by redirecting to the library screen
 * corresponding to the requested assets: brand logos, images, fonts, colors, or text.
 */
class BrandKitLibrarySetup : ScreenFragment(), Deferrable {

    override val screen
        get() = Screen.BRAND_KIT_LIBRARY

    override val layoutRes: Int
        get() = R.layout.fragment_brand_kit_library

    /**
     * Every screen opened from here receives SETUP as its context.
     */
    val brandKitContext = BrandKitContext.SETUP

    private val addLogosButton = FragmentLazyView<View>(this, R.id.bAddLogos)
    private val addImagesButton = FragmentLazyView<View>(this, R.id.bAddImages)
    private val addFontsButton = FragmentLazyView<View>(this, R.id.bAddFonts)
    private val addColorsButton = FragmentLazyView<View>(this, R.id.bAddColors)
    private val addTextButton = FragmentLazyView<View>(this, R.id.bAddText)

    /**
     * When toolbarActivity is null the click does nothing.
     */
    private fun Screen.openScreen() {
        toolbarActivity?.run {
            replaceFragment(
                create().apply {
                    // The context is sent as an ordinal, so reordering BrandKitContext constants
                    // changes what receivers get.
                    addArgument("argBrandKitContext" to brandKitContext.ordinal)
                },
                R.id.container,
                Transition.OPEN
            )
        }
    }

    /**
     * FragmentLazyView.value is read here, after the view exists, so each lookup finds its button.
     */
    override fun onViewCreated2(savedInstanceState: Bundle?) {
        addLogosButton.value.setOnClickListener { Screen.BRAND_KIT_LOGOS.openScreen() }
        addImagesButton.value.setOnClickListener { Screen.BRAND_KIT_IMAGES.openScreen() }
        addFontsButton.value.setOnClickListener { Screen.FONT_PICKER.openScreen() }
        addColorsButton.value.setOnClickListener { Screen.BRAND_KIT_COLORS.openScreen() }
        addTextButton.value.setOnClickListener { Screen.BRAND_KIT_TEXTS.openScreen() }
    }
}
