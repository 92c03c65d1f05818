/*
 * Builds a help-center URL by appending a language segment derived from the current locale, plus a
 * trailing slash, to the base path from SupportContact.helpCenterUrl().
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Language
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.appLanguageCode
import com.dorderio.app.utilities.currentLocale

import java.util.Locale

/**
 * A getter, so the locale is read again and the URL rebuilt on each access.
 */
val SettingsActivity.supportBaseUrl
    get() = SupportContact.helpCenterUrl().let { hcPath ->
        val locale = currentLocale()
        // When Language.findByCode finds nothing for the locale's language, the segment is always
        // "en".
        val included = Language.findByCode(locale.language, this, true) != null
        val languageCodeForUrl =
            if (included) {
                // Examples: pt_BR gives "pt-BR", es_AR gives "es-MX", and es_ES falls through to
                // appLanguageCode(), or "en" when that is null.
                if (locale.language == Locale.US.language && locale.country == Locale.US.country)
                    "${locale.language}-${locale.country}"
                else if (locale.language == Locale.CANADA_FRENCH.language && locale.country == Locale.CANADA_FRENCH.country)
                    "${locale.language}-${locale.country}"
                else if (locale.language == "pt" && (locale.country == "PT" || locale.country == "BR"))
                    "${locale.language}-${locale.country}"
                else if (locale.language == "es" && locale.country != "ES")
                    "es-MX"
                else if (locale.language == Locale.CHINESE.language && (locale.script == "Hant" || currentLocale().country == "HK" || currentLocale().country == "TW" || currentLocale().country == "MO"))
                    "zh-TW"
                else
                    appLanguageCode() ?: Locale.ENGLISH.language
            }
            else Locale.ENGLISH.language

        "$hcPath$languageCodeForUrl/"
    }
