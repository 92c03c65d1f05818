package com.dorderio.app.utilities

import com.dorderio.app.network.Repository
import org.json.JSONArray
import org.json.JSONObject

/** Keeps the Google Fonts list [json] in the repository's fonts file, where it is read from now on. */
fun Repository.saveGoogleFonts(json: String?) = googleFontsFile.update(json)

/** The signed-in user as an object holding the details stored in "prefsKeyDetails". */
fun userDetailsJson(): JSONObject =
    JSONObject().put("details", JSONArray(userPrefs().getString("prefsKeyDetails", null) ?: "[]"))

/**
 * Whether format visibility follows the Wattpad app's own list (every format but its covers is a
 * section setting), rather than the user's per-format choices.
 */
fun caughtUpOnUserEnumeratedOrderFormatVisibilityChanges(): Boolean = isWattpadFlavor()

/** The user holds an active subscription. */
fun isSubscriber(): Boolean = hasActiveSubscription()

/** Some Play order of the user's is still renewing: not in the cancelled orders. */
fun isAutoRenewing(): Boolean =
    (androidOrderIds() - (userPreferences().getStringSet("prefsKeyCancelledOrderIds", null) ?: emptySet())).isNotEmpty()
