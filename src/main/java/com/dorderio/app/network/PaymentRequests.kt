package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.app.utilities.jsonBody
import org.json.JSONObject

/**
 * Asks the admins of the company [companyId] to pay for the member's upgrade; the server's answer, or the status and
 * answer of the failure.
 */
suspend fun Repository.requestPayment(companyId: Long): NetworkResponse<JSONObject> {
    val response = request<JSONObject>(
        AppConfig.BRAND_REQUEST_PAYMENT_PATH.format(companyId), jsonBody(JSONObject()), AppConfig.businessApiUrl,
        MethodType.POST, parseErrorResponse = true
    )
    return if (response.success) NetworkResponse.Success(response.result ?: JSONObject())
    else NetworkResponse.Error(response.result?.toString(), response.status)
}
