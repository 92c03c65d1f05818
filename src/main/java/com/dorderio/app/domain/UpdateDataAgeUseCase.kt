package com.dorderio.app.domain

import com.dorderio.core.base.AppHooks

@b8.c_2
class UpdateDataAgeUseCase @hb.a_2 constructor(private val strategy: AppHooks.RecyclerCache?) {

    fun updateDataAge(key: String) {
        // With no cache strategy this does nothing.
        strategy?.setCacheAge(key, System.currentTimeMillis())
    }
}
