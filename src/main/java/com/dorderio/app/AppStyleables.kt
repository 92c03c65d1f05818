/*
 * Exposes the generated attribute arrays and indices through getters that read R on each access.
 */
package com.dorderio.app

import com.dorderio.businesscards.R

/**
 * The app's custom view attribute sets ([R.styleable]) under the names the widgets read them by.
 */
object AppStyleables {
    /**
     * The Int values are positions within the WormIndicator array, for reading a TypedArray
     * obtained with that array; ProgressFab exposes only its array.
     */
    object Styleables {
        val ProgressFab: IntArray
            get() = R.styleable.ProgressFab

        val WormIndicator: IntArray
            get() = R.styleable.WormIndicator

        val WormIndicator_wi_dotColor: Int
            get() = R.styleable.WormIndicator_wi_dotColor

        val WormIndicator_wi_dotSize: Int
            get() = R.styleable.WormIndicator_wi_dotSize

        val WormIndicator_wi_cornerRadius: Int
            get() = R.styleable.WormIndicator_wi_cornerRadius

        val WormIndicator_wi_margin: Int
            get() = R.styleable.WormIndicator_wi_margin

        val WormIndicator_wi_scaleFactor: Int
            get() = R.styleable.WormIndicator_wi_scaleFactor
    }
}
