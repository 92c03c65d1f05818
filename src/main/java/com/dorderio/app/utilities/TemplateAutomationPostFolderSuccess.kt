/*
 * Posts a delayed cmdAutomationSuccess bus event for a collection, carrying the folder id.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.AutomationType
import com.dorderio.app.model.BusEvent

fun postFolderSuccess(folderId: Long?) {
    BusEvent("cmdAutomationSuccess", obj = AutomationType.COLLECTION, id = folderId).postDelayed()
}
