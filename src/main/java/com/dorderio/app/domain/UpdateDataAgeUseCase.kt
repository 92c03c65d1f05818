/*
 * Records the current time as the cache age for a key, and does nothing when no cache strategy is
 * injected.
 */
package com.dorderio.app.domain

import com.dorderio.core.base.AppHooks

@dagger.hilt.android.scopes.FragmentScoped
class UpdateDataAgeUseCase @javax.inject.Inject constructor(private val strategy: AppHooks.RecyclerCache?) {

    fun updateDataAge(key: String) {
        strategy?.setCacheAge(key, System.currentTimeMillis())
    }
}
