package com.dorderio.app.utilities

import android.os.Build
import android.text.method.DateTimeKeyListener
import android.widget.TextView
import androidx.annotation.GuardedBy
import androidx.annotation.RequiresApi
import com.dorderio.core.base.decimalFormatSymbols
import java.text.DecimalFormatSymbols
import java.util.Locale

class DateTimeMillisecondsKeyListener : DateTimeKeyListener {

    companion object {
        /**
         * Guards the shared cache map, which forLocale can reach from several threads.
         */
        private val lock = Object()

        /**
         * The currently used listeners by locale (or null if using the device default settings).
         */
        @GuardedBy("lock")
        private val listenersByLocale = mutableMapOf<Locale?, DateTimeKeyListener>()

        /**
         * Returns a cached listener that accepts the same set of characters as [DateTimeKeyListener], but also accepts
         * '.', ',', the locale's decimal separator and the letters of am/pm.
         */
        fun forLocale(locale: Locale?): DateTimeKeyListener = synchronized(lock) {
            // At most one listener is created per locale key, and null is its own key.
            listenersByLocale.getOrPut(locale) {
                when {
                    // Before API 26 the locale constructor is not available, so the listener uses
                    // the default decimal separator.
                    Build.VERSION.SDK_INT < 26 -> DateTimeMillisecondsKeyListener()
                    else -> DateTimeMillisecondsKeyListener(locale)
                }
            }
        }

        /**
         * Returns a listener based on the [textView]'s [locale override][TextView.getImeHintLocales] or
         * otherwise the actual [device's locale][Locale.getDefault] (where possible).
         */
        fun forTextView(textView: TextView): DateTimeKeyListener =
            when {
                // Before API 26 the locale hint is not read, so every caller shares the null-keyed
                // listener.
                Build.VERSION.SDK_INT < 26 -> forLocale(null)
                else -> forLocale(textView.imeHintLocales?.takeIf { !it.isEmpty }?.get(0))
            }
    }

    private val separators: CharArray

    private constructor() : super() {
        // '.' and ',' are always accepted, plus the decimal separator from the default symbols,
        // which may repeat one of them.
        separators = charArrayOf('.', ',', decimalFormatSymbols().decimalSeparator)
    }

    @RequiresApi(26)
    private constructor(locale: Locale?) : super (locale) {
        separators = charArrayOf('.', ',',
            (if (locale != null) DecimalFormatSymbols.getInstance(locale) else decimalFormatSymbols()).decimalSeparator)
    }

    /**
     * A new array is built on every call; 'a', 'm' and 'p' let users type the letters of AM and
     * PM.
     */
    override fun getAcceptedChars(): CharArray =
        super.getAcceptedChars().asList()
            .plus(separators.asList())
            .plus('a')  // AM
            .plus('m')
            .plus('p')  // PM
            .toCharArray()
}
