/*
 * Posts a BusEvent built with the string cmdUpdateProjectFolders; nothing else runs here.
 */
package com.dorderio.app.network

import com.dorderio.app.model.BusEvent

internal fun updateProjectFolders() = BusEvent("cmdUpdateProjectFolders").post()
