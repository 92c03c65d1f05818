/*
 * Reads the languages.json asset once and caches the result in companion state. It keeps two
 * variants: the full list, and one filtered to codes the preferences mark as supported on the web.
 * A flag beside each cache records whether it is in priority order, so a later sorted request
 * sorts it only once. Parse failures are logged and give null, while cancellation is rethrown.
 */
package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.utilities.SupportContact
import com.dorderio.core.base.gson
import com.dorderio.core.base.prefs
import com.dorderio.core.util.logException
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.readText
import com.dorderio.core.util.toJson
import com.dorderio.core.util.warn
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException

class Language(
    @SerializedName("code")
    val code: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("nativeName")
    val nativeName: String,

    @SerializedName("extraNames")
    val extraNames: List<String>?
) {
    /**
     * Captures the generic List<Language> type for Gson, which cannot read it from an erased class
     * literal.
     */
    private class LanguageListTypeToken : TypeToken<List<Language>>()

    companion object {
        /**
         * There is one cache per variant, each with a sorted flag, and the caches stay null until
         * an asset read succeeds.
         */
        private var languages: List<Language>? = null
        private var webLanguages: List<Language>? = null
        private var languagesSorted = false
        private var webLanguagesSorted = false

        /**
         * Matches the code ignoring case against the unsorted load; null when nothing matches or
         * the list cannot be loaded.
         */
        fun findByCode(code: String, context: Context?, supportedOnWeb: Boolean = false) =
            loadLanguages(context, false, supportedOnWeb)?.firstOrNull { it.code.equals(code, ignoreCase = true) }

        fun loadLanguages(context: Context?, sorted: Boolean = false, supportedOnWeb: Boolean = false, onError: (() -> Unit)? = null): List<Language>? {
            var languages = if (supportedOnWeb) webLanguages else this.languages

            if (languages == null) {
                return try {
                    // With a null context nothing is read or cached and onError is not called, so
                    // a later call with a context tries again.
                    context?.assets?.open("languages.json")?.let { inputStream ->
                        val type = LanguageListTypeToken().type
                        val json = inputStream.readText()

                        // A null result from either branch hits the !!, and the outer catch logs
                        // it, calls onError and returns null.
                        val languagesList = try {
                            gson.fromJson<MutableList<Language>>(json, type)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            // Only a duplicate-key syntax error gets a retry; any other failure is
                            // logged and gives null.
                            if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                                warn(Exception("Duplicate JSON key, falling back to remove duplicates and retry", e))
                                try {
                                    // Parses into a generic tree and writes it back to JSON, so
                                    // the typed retry reads that rewritten text rather than the
                                    // raw asset.
                                    gson.fromJson<Any?>(json, object : TypeToken<Any?>() {}.type)?.let {
                                        gson.fromJson<MutableList<Language>>(it.toJson(), type)
                                    }
                                } catch (e1: CancellationException) {
                                    throw e1
                                } catch (e1: Throwable) {
                                    logException(Exception("$type cannot be deserialized from $json", e1))
                                    null
                                }
                            } else {
                                logException(Exception("$type cannot be deserialized from $json", e))
                                null
                            }
                        }!!

                        if (supportedOnWeb) {
                            // Falls back to the SupportContact defaults when the preference is
                            // unset; codes must match an entry exactly, case included.
                            val supportedCodes = prefs().getStringSet("prefsKeySupportedLanguages", SupportContact.SUPPORTED_LANGUAGE_CODES)!!
                            languagesList.removeAll { it.code !in supportedCodes }
                        }

                        if (sorted && languagesList.size > 1) {
                            class FallbackPriorityComparator: Comparator<Language> {
                                override fun compare(lhs: Language, rhs: Language): Int {
                                    // Ranks by where the code's first two letters sit in the
                                    // support list: a prefix at index 0 sorts before one at index
                                    // 3, and a missing prefix gets -1 and sorts first.
                                    return compareValues(
                                        SupportContact.SUPPORTED_LANGUAGE_LANGUAGE_CODES.indexOf(lhs.code.substring(startIndex = 0, endIndex = 2)),
                                        SupportContact.SUPPORTED_LANGUAGE_LANGUAGE_CODES.indexOf(rhs.code.substring(startIndex = 0, endIndex = 2))
                                    )
                                }
                            }
                            languagesList.sortWith(FallbackPriorityComparator())
                        }

                        if (supportedOnWeb) {
                            webLanguages = languagesList
                            webLanguagesSorted = sorted
                        } else {
                            this.languages = languagesList
                            languagesSorted = sorted
                        }

                        languagesList
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    logThrowable(6, t)
                    // Runs only for failures thrown inside this try, not for a null context.
                    onError?.invoke()
                    null
                }
            }

            // Reached only on a cache hit, since a fresh load returns above; a list cached
            // unsorted is sorted here once.
            if (sorted && (if (supportedOnWeb) !webLanguagesSorted else !languagesSorted)) {
                class PriorityComparator: Comparator<Language> {
                    override fun compare(lhs: Language, rhs: Language): Int {
                        return compareValues(
                            SupportContact.SUPPORTED_LANGUAGE_LANGUAGE_CODES.indexOf(lhs.code.substring(startIndex = 0, endIndex = 2)),
                            SupportContact.SUPPORTED_LANGUAGE_LANGUAGE_CODES.indexOf(rhs.code.substring(startIndex = 0, endIndex = 2))
                        )
                    }
                }

                // sortedWith builds a new stable-sorted list, so equal prefixes keep their asset
                // order, and it replaces the cache.
                languages = languages.sortedWith(PriorityComparator()).also {
                    if (supportedOnWeb)
                        webLanguages = it
                    else
                        this.languages = it
                }

                if (supportedOnWeb) webLanguagesSorted = true
                else languagesSorted = true
            }

            // Never null here: a missing cache either loaded and returned above or returned null
            // there.
            return languages
        }
    }
}
