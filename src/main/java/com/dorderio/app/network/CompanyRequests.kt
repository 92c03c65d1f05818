package com.dorderio.app.network

import com.dorderio.app.AppConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.FormatSection
import com.dorderio.app.network.model.ApiResult
import com.dorderio.app.utilities.SupportContact
import com.dorderio.app.utilities.companyId
import org.json.JSONArray
import org.json.JSONObject

/**
 * The work of [Repository.fetchMemberCountAndLimit]: loads the memberships of the active company and keeps their
 * count and the seat limit in [Cache]. Both numbers are given the way [Cache] holds them: the member count plus one, and the seat
 * limit plus one.
 */
internal suspend fun loadMemberCountAndLimit(repository: Repository): ApiResult<Pair<Int, Int>, JSONObject> {
    val response = repository.request<JSONArray>("brand/companies/${companyId()}/memberships", env = AppConfig.businessApiUrl)
    val members = response.result
    if (!response.success || members == null)
        return ApiResult.Failure(response.status)

    val memberCount = members.length() + 1
    Cache.cachedLimit = memberCount
    // A running subscription's seat limit, which Cache keeps as stored: the default team's, as Team's invite limit has it
    if (Cache.defaultLimit == null) Cache.defaultLimit = SupportContact.teamMemberCount + 1

    return ApiResult.Success(memberCount to (Cache.defaultLimit ?: Int.MAX_VALUE))
}

/** The content categories of the active company's collection [key] (a content type such as "logos"). */
fun Repository.categoriesFor(key: String): List<FormatSection> =
    formatsRepository.loadFormats().filter { it.collection == key && it.category != null }
