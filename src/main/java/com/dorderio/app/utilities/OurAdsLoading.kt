package com.dorderio.app.utilities

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Cache
import com.dorderio.app.model.OurAd
import com.dorderio.core.util.fromJsonList
import kotlinx.coroutines.launch

/**
 * Loads the list of the maker's apps and offers from the remote config's "ads" section ("apps")
 * into the cache, fetching the config first when [refresh] is set, then hands it to [callback] on
 * the main thread; null when the config could not be read.
 */
fun loadThen(activity: AppCompatActivity, refresh: Boolean, callback: (List<OurAd>?) -> Unit) {
    activity.lifecycleScope.launch {
        if (refresh) Dorderio.sharedConfigRepository.fetchConfig(false)
        val ads = Dorderio.pushData?.optJSONObject("ads")?.optJSONArray("apps")?.toString().fromJsonList<OurAd>()
        if (ads != null) Cache.assetList = ads.toMutableList()
        callback(ads)
    }
}
