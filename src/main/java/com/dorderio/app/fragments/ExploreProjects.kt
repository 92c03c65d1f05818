/*
 * Loads explore projects page by page and turns each returned JSON object into a Project for the
 * inherited Projects screen. fetchItems captures the current data key and pagination state, then
 * posts the next-page parameters to loadMoreEndpoint. The callback updates the page counter,
 * passes non-empty results to loadProjects, and ends pagination when content comes back without
 * more pages. Otherwise it may reload or show a retry message, then updates the empty state.
 */
package com.dorderio.app.fragments

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.Project
import com.dorderio.app.model.getRecyclerPaginationData
import com.dorderio.app.network.ApiResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.isUsageAllowed
import com.dorderio.app.utilities.showRetryMessage
import com.dorderio.app.utilities.toProject
import com.dorderio.core.util.hasActiveView
import org.json.JSONObject

class ExploreProjects : Projects() {

    override val screen: Screen = Screen.EXPLORE_PROJECTS

    /**
     * Relative endpoint posted to on each fetch; being a var, other code may change it.
     */
    var loadMoreEndpoint = "explore/loadmore/modified/"

    override fun createProject(dataKey: String, joProject: JSONObject): Project? = joProject.toProject()

    override fun fetchItems(refresh: Boolean) {
        // Captured before the request so the callback can tell if the data key changed meanwhile;
        // stale responses skip reloadData and the retry message.
        val dataKey = currentDataKey
        val paginationData = getRecyclerPaginationData()

        FirestarterK(
            lifecycleScope,
            endpoint = loadMoreEndpoint,
            params = buildNextPageParams(refresh).build(),
            env = AppConfig.baseUrl,
            doNotAppendCredentials = isUsageAllowed(),
            method = MethodType.POST
        ) { apiResult: ApiResult<JSONObject> ->
            if (hasActiveView) {
                val json = apiResult.result

                // optInt gives 0 when morepages is absent, so such responses fall through to the
                // later branches.
                if (json != null && json.optInt("morepages") != 0) {
                    val ja = json.getJSONObject("content").getJSONArray("lstscbook")

                    with(paginationData) {
                        // Refresh restarts the count: from lastPage 5, a refresh gives 1, a normal
                        // load gives 6.
                        if (refresh)
                            lastPage = 0

                        lastPage++
                        morePages = true

                        if (ja.length() > 0) {
                            loadProjects(refresh, dataKey, ja)
                        } else if (isReloadable && dataKey == currentDataKey) {
                            reloadData()
                        }
                    }
                } else if (json != null && json.has("content")) { // Content without further pages ends the pagination
                    paginationData.morePages = false
                } else if (dataKey == currentDataKey) {
                    if (isReloadable)
                        reloadData()

                    if (liftOnScroll)
                        showRetryMessage()
                }

                updateEmptyState()
            }
        }
    }
}
