package com.dorderio.app.network

import com.dorderio.app.model.BusEvent

/**
 * Subscribers match on this exact command string, so renaming it breaks delivery.
 */
private fun updateProjectFolders() = BusEvent("cmdUpdateProjectFolders").post()
