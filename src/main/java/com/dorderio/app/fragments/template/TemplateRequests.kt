package com.dorderio.app.fragments.template

import com.dorderio.app.AppConfig
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.Repository
import org.json.JSONObject

/** Fetches one brand template, with its pages, from the brand API of the company [companyKey]. */
suspend fun Repository.fetchTemplate(id: Long, companyKey: String): ApiResponse<JSONObject> =
    request<JSONObject>(AppConfig.BRAND_TEMPLATE_PATH.format(companyKey, id), null, AppConfig.businessApiUrl)
