/*
 * Posts a bus event by calling its postDelayed method.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.BusEvent

fun postFileDownloadEvent(event: BusEvent) {
    event.postDelayed()
}
