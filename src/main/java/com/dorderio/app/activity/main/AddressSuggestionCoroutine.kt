/*
 * Builds an autocomplete request for an address query, biased toward a point, and sends it on
 * networkDispatcher in the activity's lifecycle scope. An unset activity.location is filled from
 * the country's centre or a fixed fallback and is then reused. The response goes to the
 * handleResult handler on mainDispatcher. Parsing or cast failures are passed to error with the
 * response's error message and get one retry on uiDispatcher, while other failures and
 * cancellation propagate.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Country
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.allowedTypes
import com.dorderio.app.network.errorMessageOf
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.locale
import com.dorderio.core.util.WeakRefHolder
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.networkDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import com.dorderio.core.util.ref

class AddressSuggestionCoroutine(
    private val query: String,
    private val activity: OrderPrintAddressActivity,
    private val countryCode: String
) : suspend (WeakRefHolder<OrderPrintAddressActivity>) -> Unit {

    /**
     * Returns as soon as the request is launched and does not wait for the response.
     */
    override suspend fun invoke(ref: WeakRefHolder<OrderPrintAddressActivity>) {
        // The query is URL-encoded as UTF-8 so spaces or & stay inside the parameter, e.g. "Main
        // St" becomes "Main+St".
        var apiUrl = "suggest.json?apiKey=YOUR_API_KEY&query=" + URLEncoder.encode(query, "utf-8")

        // The location is cached on the activity, so the country lookup runs only while none is
        // set.
        if (activity.location == null) {
            // Look up the centre of the country, falling back to the centre of the United States if it is unknown
            activity.location = Country.loadCountryCenterLocations(ref.ref.get())?.find { it.countryCode == countryCode }?.let { LatLng(it.latitude, it.longitude) }

            if (activity.location == null)
                error(Exception("Unable to get center of country $countryCode"))

            if (activity.location == null)
                activity.location = LatLng(37.09024, -95.712891)
        }

        // Non-null here because of the fallback above, so a centre of 51.5, -0.1 appends
        // &prox=51.5,-0.1.
        activity.location!!.let { loc ->
            apiUrl += "&prox=${loc.latitude},${loc.longitude}"
        }

        apiUrl += "&language=${locale.language}"   // e.g. en

        val env = "https://autocomplete.geocoder.ls.hereapi.com/6.2/"
        val onResult = OrderPrintAddressSuggestions.handleResult(query, activity, ref, countryCode)

        // Nothing is sent if ref.ref.get() gives null; otherwise the request runs in the
        // activity's lifecycleScope and is cancelled with it.
        ref.ref.get()?.lifecycleScope?.launch(networkDispatcher) {
            Analytics.logToConsole("$env$apiUrl ${MethodType.GET}", "#26A69A")

            // A TypeToken is passed only when JSONObject is not in allowedTypes.
            val response = Dorderio.repository.api.sendRequest(
                JSONObject::class,
                if (allowedTypes.contains(JSONObject::class)) null else object : TypeToken<JSONObject>() {},
                apiUrl,
                null,
                env,
                true,
                MethodType.GET,
                false,
                false,
                false,
                false,
                null,
                null,
                null
            )

            try {
                withContext(mainDispatcher) { onResult(response) }
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine stops instead of treating it as a
                // handler failure.
                if (e is CancellationException)
                    throw e

                // This default remains if reading the error message from the response throws.
                var result: String? = "Invalid result"
                try {
                    result = response.errorMessageOf()
                } catch (t: Throwable) {
                    if (t is CancellationException)
                        throw t
                    logThrowable(6, t)
                }

                val errorMessage = "$apiUrl ${MethodType.GET}: $result"
                error(errorMessage, e)

                // Only these parsing and type errors get one more try with the same response, and
                // any other throwable is rethrown.
                when (e) {
                    is ClassCastException,
                    is NullPointerException,
                    is JsonSyntaxException,
                    is JSONException,
                    is JSONRuntimeException -> try {
                        withContext(uiDispatcher) { onResult(response) }
                    } catch (e2: Throwable) {
                        if (e2 is CancellationException)
                            throw e2
                        error(errorMessage, e2)
                        // A second failure is rethrown after being passed to error, which fails
                        // the launched coroutine.
                        throw e2
                    }
                    else -> throw e
                }
            }
        }
    }
}
