/*
 * Posts the cmdNotifyFormatsChanged bus event, which carries nothing beyond its name.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.BusEvent

fun postFormatsChangedEvent() {
    BusEvent("cmdNotifyFormatsChanged").post()
}
