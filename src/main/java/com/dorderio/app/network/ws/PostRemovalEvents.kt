/*
 * Posts delayed bus events for a design status message: formats changed for its folder, then
 * automation success carrying the message.
 */
package com.dorderio.app.network.ws

import com.dorderio.app.model.BusEvent
import com.dorderio.app.model.DesignStatusMessage

suspend fun postRemovalEvents(
    message: DesignStatusMessage,
    propagationFinished: Boolean?,
    refreshedFormats: Boolean?
) {
    BusEvent("cmdNotifyFormatsChanged", data = propagationFinished, id = message.folderId).postDelayed()
    BusEvent("cmdAutomationSuccess", item = message, data = refreshedFormats).postDelayed()
}
