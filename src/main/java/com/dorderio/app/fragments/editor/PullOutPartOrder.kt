/*
 * Video-part list for the pull-out panel, with one header, a column count taken from screen width
 * and trailing add placeholders.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.model.VideoPart
import com.dorderio.businesscards.R
import com.dorderio.core.util.getBooleanPref

class PullOutPartOrder : VideoParts() {

    override val screen: Screen = Screen.PULL_OUT_PART_ORDER

    override val pagingState: Screen = Screen.PULL_OUT_PART_ORDER

    override val headerCount get() = 1

    override val spanCount: Int get() {
        // One column per 100 width units, halved in landscape: a portrait width of 1080 gives
        // 10.8, so 10 columns. A result of zero or less falls back to 2.
        return (screenSizeFull.x / 100f / (if (isLandscape()) 2 else 1)).takeIf { it > 0f }?.toInt() ?: 2
    }

    override fun setItems(items: Collection<VideoPart>?) {
        // One trailing "add" placeholder for each part type up to and including FADE
        super.setItems(
            items?.plus(
                Array(VideoPart.Type.values().dropLastWhile { it != VideoPart.Type.FADE }.size) {
                    VideoPart(VideoPart.Type.ADD)
                }
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Showcase appears only when the preference is set and more than one real, non-ADD part
        // exists.
        showShowcase = getBooleanPref(R.string.prefsShowcaseVideoOrder) && project.parts.count { it.type != VideoPart.Type.ADD } > 1
    }
}
