/*
 * Builds a suspend callback for an address-autocomplete result and turns each suggestion into a
 * PostalAddress. The callback ignores responses whose query no longer matches the address field.
 * It then restores the field's padding and takes one of three branches. A status in 400..503
 * copies the query into the first address line. A missing suggestions array shows an error.
 * Otherwise the parsed list is stored on the activity, cached and shown as a dropdown.
 */
package com.dorderio.app.activity.main

import app.ui.TextMatcher
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.model.PostalAddress
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.locale
import com.dorderio.app.utilities.mapJsonArrayTo
import com.dorderio.app.utilities.showError
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.error
import com.dorderio.core.util.getText
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.setVisibility
import java.util.concurrent.CancellationException
import org.json.JSONObject
import com.dorderio.core.util.ref

internal object OrderPrintAddressSuggestions {
    // Shows the autocomplete suggestions only if the typed query is still the current one
    fun handleResult(
        query: String,
        host: OrderPrintAddressActivity,
        doAsync: WeakRefHolder<OrderPrintAddressActivity>,
        countryCode: String
    ): suspend (ApiResult<JSONObject>) -> Unit = { t ->
        if (query == getText(host.addressField)) {
            setVisibility(host.autocompleteProgress, View.GONE)
            // End padding is paddingStart plus addressLine2Field's width plus its end margin when
            // it has MarginLayoutParams, e.g. 16 + 200 + 8 = 224.
            host.addressField.setPaddingRelative(host.addressField.paddingStart, host.addressField.paddingTop, host.addressField.paddingStart + host.addressLine2Field.width + (if (host.addressLine2Field.layoutParams is ViewGroup.MarginLayoutParams) (host.addressLine2Field.layoutParams as ViewGroup.MarginLayoutParams).marginEnd else 0), host.addressField.paddingBottom)

            val suggestions = t.result?.optJSONArray("suggestions")
            // Null once the weakly held activity is gone, so the success branch then does nothing.
            val activity = doAsync.ref.get()

            // The status is checked before the body, so an error status takes this branch even
            // when suggestions are present.
            if (t.status in 400..503) {
                error(Exception("Here API autocomplete ${t.status}"))

                host.addressLine1Field.setText(query)
                Analytics.logEvent("autocomplete_${t.status}")
                host.addressLine1Field.requestFocus()
            } else if (suggestions == null) {
                showError(activity)
            } else if (activity != null) {
                try {
                    val list = ArrayList<PostalAddress>()
                    mapJsonArrayTo(suggestions, list) { address -> parseAddress(doAsync, address) }
                    activity.suggestions = list

                    // The key joins language, country and query, e.g. "en_US_main st".
                    Cache.keyedDesigns["${locale.language}_${countryCode}_$query"] = list

                    with (activity) {
                        // The `!!` cannot fail here because suggestions was assigned just above.
                        addressField.setAdapter(TextMatcher(activity, query, activity.suggestions!!))

                        addressField.showDropDown()
                    }
                } catch (e: Throwable) {
                    // Cancellation is rethrown so the coroutine still stops instead of the
                    // exception being logged.
                    if (e is CancellationException) throw e
                    logThrowable(6, e)
                }
            }
        }
    }

    /**
     * locationId and label are required: getString throws when either is missing, which reports
     * the item and returns null. Address fields are optional.
     */
    fun parseAddress(doAsync: WeakRefHolder<OrderPrintAddressActivity>, jo: JSONObject): PostalAddress? = try {
        val address = jo.optJSONObject("address")

        PostalAddress(
            jo.getString("locationId"),
            jo.getString("label"),
            address?.optStringOrNull("country"),
            address?.optStringOrNull("state"),
            address?.optStringOrNull("county"),
            address?.optStringOrNull("postalCode"),
            address?.optStringOrNull("city"),
            address?.optStringOrNull("district"),
            address?.optStringOrNull("street")
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        error(Exception("Unable to parse address $jo", e))
        null
    }
}
