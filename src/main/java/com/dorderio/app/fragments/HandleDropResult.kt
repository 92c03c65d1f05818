/*
 * Applies the result of moving a project between two cached lists. On status 200 it moves the item
 * from dataKey to newDataKey, shows a toast, refreshes the UserProjects view according to which
 * list it shows, and posts a delayed update event. On any other status it shows an error.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.Cache
import com.dorderio.app.model.MediaItem
import com.dorderio.app.model.Project
import com.dorderio.app.model.removeProjectAndUpdatePagination
import com.dorderio.app.network.ApiResult
import com.dorderio.app.utilities.showError
import com.dorderio.businesscards.R
import com.dorderio.core.util.showToastResFromFragment
import org.json.JSONObject

fun handleDropResult(result: ApiResult<JSONObject>, dataKey: String, item: MediaItem, newDataKey: String, recycler: UserProjects) {
  if (result.status == 200) {
    Cache.projectsByKey[dataKey]?.let { removeProjectAndUpdatePagination(it, dataKey, item as Project) }
    Cache.projectsByKey[newDataKey]?.apply {
      // Inserts before the first larger sortKey: for keys [1,3,5] and item 4, index is 2, giving
      // [1,3,4,5]; with no larger key it appends.
      val index = indexOfFirst { it.sortKey > (item as Project).sortKey }

      if (index > -1)
        add(index, item as Project)
      else
        add(item as Project)
    }

    recycler.showToastResFromFragment(R.string.finished)

    if (dataKey == recycler.searchType) {
      recycler.remove(item)
      recycler.setMainProgressVisibility(View.GONE)
    } else if (newDataKey == recycler.searchType) {
      recycler.reloadAndNotify()
      recycler.onRefresh()
    } else {
      recycler.setMainProgressVisibility(View.GONE)
    }

    BusEvent("cmdUpdateProjects", recycler.hashCode()).postDelayed()
  } else {
    recycler.showError()
    recycler.setMainProgressVisibility(View.GONE)
  }
}
