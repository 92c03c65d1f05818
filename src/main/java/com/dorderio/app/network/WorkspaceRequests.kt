package com.dorderio.app.network

import com.dorderio.app.model.Company
import com.dorderio.app.network.model.NetworkResponse
import com.dorderio.core.util.logThrowable
import kotlinx.coroutines.CancellationException

/**
 * Loads the workspaces of the user (with [sharedWorkspace]: only those shared with the user) from
 * brand/companies. An entry that cannot be read is left out.
 */
suspend fun Repository.loadWorkspaces(sharedWorkspace: Boolean): NetworkResponse<List<Company>> {
    val response = api.fetchTeams(sharedWorkspace, owner = false)
    val array = response.result
    if (!response.success || array == null)
        return NetworkResponse.Failure(response.status)

    val workspaces = ArrayList<Company>(array.length())
    for (i in 0 until array.length()) {
        val json = array.optJSONObject(i) ?: continue
        try {
            workspaces.add(Company(json))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logThrowable(6, e)
        }
    }
    return NetworkResponse.Success(workspaces)
}
