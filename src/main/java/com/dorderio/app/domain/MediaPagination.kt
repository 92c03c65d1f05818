package com.dorderio.app.domain

import com.dorderio.app.model.Media
import com.dorderio.core.util.error

@dagger.hilt.android.scopes.FragmentScoped
class MediaPagination @javax.inject.Inject constructor(private val cache: MutableMap<String, MutableList<Media>>) {
    /** Replaces the cached media for [dataKey] on refresh, otherwise appends the next page to it. */
    suspend fun updatePage(refresh: Boolean, dataKey: String, images: List<Media>, currentDataKey: () -> String?) {
        // A refresh always creates the entry, so a later non-refresh call for a key that was never
        // refreshed has nothing to append to and is reported.
        if (refresh) {
            cache[dataKey] = images.toMutableList()
        } else {
            // The key's current list is mutated in place, so anyone holding that list sees the
            // appended page.
            cache[dataKey]?.addAll(images.toMutableList())
                ?: error(Exception("Broken pagination for key $dataKey, now is ${currentDataKey()}"))
        }
    }
}
