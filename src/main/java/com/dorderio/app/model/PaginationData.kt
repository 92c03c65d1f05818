package com.dorderio.app.model

import com.google.android.gms.common.annotation.KeepName

/**
 * Fields marked KeepName keep their names so they can be read back by name; nextRequest is
 * transient and is left out of serialization.
 */
data class PaginationData(
    @KeepName var lastUpdate: Long = 0L,
    @KeepName var lastPage: Int = 0,
    @KeepName var itemCount: Int = 0,
    @KeepName var cursor: String? = null,
    @Transient var nextRequest: Any? = null,
    @KeepName var morePages: Boolean = false
) {
    /** Marks the data as refreshed at [time]; 0 marks it as due for a refresh */
    fun setRefreshTime(time: Long) {
        lastUpdate = time
    }
}
