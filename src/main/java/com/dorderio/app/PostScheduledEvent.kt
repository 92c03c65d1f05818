/*
 * Posts the cmdPostScheduled bus event through its delayed posting method.
 */
package com.dorderio.app

import com.dorderio.app.model.BusEvent

suspend fun postScheduledEvent() =
        BusEvent("cmdPostScheduled").postDelayed()
