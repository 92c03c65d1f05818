/*
 * Sends a text prompt to one of two AI back ends and returns the generated text, a success flag
 * and the status. When useAiGeneratorApi is set, it posts to the AI URL, reads the "text" field of
 * a JSONObject and logs any failure instead of throwing. Otherwise it posts to the business API
 * and takes the body as a string. The text is then stripped of surrounding quotes, and only the
 * business-API text is unescaped.
 */
package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.network.model.AiTextResponse
import com.dorderio.app.utilities.credentialsDisabled
import com.dorderio.app.utilities.currentCompanyIdString
import com.dorderio.app.utilities.jsonParams
import com.dorderio.app.utilities.requestBody
import com.dorderio.app.utilities.unescapeText
import com.dorderio.app.utilities.useAiGeneratorApi
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.stringOrNull
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

internal suspend fun Repository.sendAiRequest(request: String): AiTextResponse {
    val parameters = jsonParams()
        .put("type", "text")
        .put("prompt", request)

    val body = requestBody(parameters)

    val t3 = if (useAiGeneratorApi()) {
        try {
            val endpoint = String.format("api/ai-generator/companies/%s/text", currentCompanyIdString())
            val env = AppConfig.aiUrl
            api.sendRequest(
                type = JSONObject::class,
                typeToken = if (JSONObject::class in allowedTypes) null else JsonObjectTypeToken(),
                endpoint = endpoint,
                params = body,
                env = env,
                doNotAppendCredentials = env == "https://static.example/assets/" || env == AppConfig.staticUrl ||
                    env == AppConfig.s3Url || credentialsDisabled(),
                method = MethodType.POST,
                parseErrorResponse = false,
                ignore403 = false,
                doubleTimeouts = true,
                grabRedirectUrl = false,
                cookies = null,
                additionalHeaders = null,
                dispatcher = null,
            ).let { t3 ->
                ApiResponse(t3.result?.stringOrNull("text"), t3.status)
            }
        } catch (e: Throwable) {
            // Cancellation is rethrown so the calling coroutine still stops; any other error is
            // logged and leaves t3 null.
            if (e is CancellationException) throw e
            else {
                logThrowable(6, e)
                null
            }
        }
    } else {
        val endpoint = String.format("brand/companies/%s/ai", currentCompanyIdString())
        val env = AppConfig.businessApiUrl
        api.sendRequest(
            type = String::class,
            typeToken = if (String::class in allowedTypes) null else StringTypeToken(),
            endpoint = endpoint,
            params = body,
            env = env,
            doNotAppendCredentials = env == "https://static.example/assets/" || env == AppConfig.staticUrl ||
                env == AppConfig.s3Url || credentialsDisabled(),
            method = MethodType.POST,
            parseErrorResponse = false,
            ignore403 = false,
            doubleTimeouts = true,
            grabRedirectUrl = false,
            cookies = null,
            additionalHeaders = null,
            dispatcher = null,
        )
    }

    // Plain quotes are stripped before escaped ones, so "\"hi\"" becomes hi and a body starting
    // with \" loses that pair.
    val result = (t3?.result)
        ?.removePrefix("\"")
        ?.removeSuffix("\"")
        ?.removePrefix("\\\"")
        ?.removeSuffix("\\\"")
        ?.let {
            if (useAiGeneratorApi())
                it
            else unescapeText(it)
        }

    // A 204 counts as failure even on a successful call, and 999 marks the case where the
    // generator request threw and no response exists.
    return AiTextResponse(
        response = result,
        success = t3?.success == true && t3.status != HttpURLConnection.HTTP_NO_CONTENT,
        status = t3?.status ?: 999
    )
}
