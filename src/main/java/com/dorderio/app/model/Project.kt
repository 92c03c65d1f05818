package com.dorderio.app.model

import com.dorderio.app.Dorderio
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.JSONRuntimeException
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.nonGsonClasses
import com.dorderio.app.network.resultString
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.util.error
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.mainDispatcher
import com.dorderio.core.util.uiDispatcher
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import okhttp3.RequestBody as a0_2
import org.json.JSONArray
import org.json.JSONException

class Project {

    suspend fun deleteProjectOnServerAndFromFeed(
        env: String,
        endpoint: String,
        method: MethodType,
        params: a0_2,
        doNotAppendCredentials: Boolean = false,
        parseErrorResponse: Boolean = false,
        ignore403: Boolean = false,
        doubleTimeouts: Boolean = false,
        grabRedirectUrl: Boolean = false,
        cookies: ((MutableList<Pair<String, String>>) -> Unit)? = null,
        completion: suspend (ApiResponse<*>) -> Unit
    ) {
        Analytics.log("$env$endpoint $method", color = "#26A69A")
        val repository = Dorderio.getRepository()
        val response = repository.api.sendRequest(
            JSONArray::class,
            // Types that are not parsed through Gson need no type token
            if (nonGsonClasses.contains(JSONArray::class)) null else object : TypeToken<JSONArray>() {},
            endpoint,
            params,
            env,
            doNotAppendCredentials = doNotAppendCredentials,
            method = method,
            parseErrorResponse = parseErrorResponse,
            ignore403 = ignore403,
            doubleTimeouts = doubleTimeouts,
            grabRedirectUrl = grabRedirectUrl,
            cookies = cookies
        )
        try {
            // Completion runs on the main dispatcher; if it throws, it is called a second time
            // below, so it must tolerate being invoked twice.
            withContext(mainDispatcher) { completion(response) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            var responseString = "Invalid result"
            // Reading resultString can itself throw; the "Invalid result" placeholder keeps the
            // error message usable in that case.
            try {
                responseString = response.resultString
            } catch (e2: Throwable) {
                if (e2 is CancellationException)
                    throw e2
                e2.logThrowable()
            }
            val message = "$endpoint $method: $responseString"
            // Parsing failures fall through to an empty result; anything else is rethrown after logging
            try {
                throw e
            } catch (e: ClassCastException) {
            } catch (e: NullPointerException) {
            } catch (e: JsonSyntaxException) {
            } catch (e: JSONException) {
            } catch (e: JSONRuntimeException) {
            } finally {
                message.error(e)
            }

            try {
                // The retry passes a null result with the original status, so completion must
                // handle a missing body.
                withContext(uiDispatcher) { completion(ApiResponse(null, response.status)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failure in the fallback call is logged with the same endpoint message before
                // propagating.
                message.error(e)
                throw e
            }
        }
    }
}
