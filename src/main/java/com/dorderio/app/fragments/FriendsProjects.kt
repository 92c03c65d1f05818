/*
 * Loads friends' projects page by page from the "following/loadmore/" endpoint with a POST
 * request, then passes each page's id array to the inherited loadProjects. Each response either
 * moves the page counter forward and stores the notification object, or ends paging, and onLoaded
 * runs in every branch.
 */
package com.dorderio.app.fragments

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.Projects
import com.dorderio.app.model.Project
import com.dorderio.app.model.getRecyclerPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.isUsageEnabled
import com.dorderio.app.utilities.toProject
import com.dorderio.businesscards.R
import com.dorderio.core.base.ScreenDescriptor
import org.json.JSONObject

class FriendsProjects : Projects() {

    private var notification: JSONObject? = null
    /**
     * The data key is not used here, because each raw JSON object is turned into a Project by
     * toProject alone.
     */
    override fun createProject(dataKey: String, joProject: JSONObject): Project? = joProject.toProject()

    override val screen = Screen.FRIENDS_PROJECTS

    override val emptyMessageRes: Int
        get() = R.string.nothing_here_yet_invite_some_friends_and_their_activity_feed_will_appear_here

    override val pagingState: ScreenDescriptor
        get() = screen

    override fun fetchItems(refresh: Boolean) {
        // searchType is captured before the request, so the callback can tell whether the list
        // changed while the request ran.
        val dataKey = searchType

        val paginationData = getRecyclerPaginationData()

        FirestarterK<JSONObject>(
            lifecycleScope,
            endpoint = "following/loadmore/",
            params = fetchParams(refresh).build(),
            env = AppConfig.apiEnv,
            doNotAppendCredentials = isUsageEnabled(),
            method = MethodType.POST
        ) {
            val result = it.result
            // optInt returns 0 when "morepages" is absent, so a missing flag takes the else branch
            // just like an explicit 0.
            if (result != null && result.optInt("morepages") != 0) {
                val jsonArray = result.getJSONObject("content").getJSONObject("notify_objects").getJSONArray("scrapbook_ids")
                notification = result.getJSONObject("content").getJSONObject("notify_objects").getJSONObject("notification")

                // A refresh resets the counter, so lastPage becomes 1; otherwise lastPage 3
                // becomes 4.
                if (refresh) paginationData.lastPage = 0
                paginationData.lastPage = paginationData.lastPage + 1
                paginationData.morePages = true
                loadProjects(refresh, dataKey, jsonArray)
            } else {
                // A response that has content but reports no more pages stops paging, while a null
                // result or one without content falls through to the recovery below.
                if (result != null && result.has("content"))
                    paginationData.morePages = false
                else
                    // only react while the list still shows the data that was requested
                    if (dataKey == searchType) {
                        if (isListEmpty) refreshItems()
                        if (liftOnScroll) scrollToPosition(0)
                    }
            }
            onLoaded()
        }
    }
}
