/*
 * Suspending extension that returns the endpoints repository's getAll map unchanged.
 */
package com.dorderio.app

import com.dorderio.app.model.VersionedEndpointsRepository

suspend fun VersionedEndpointsRepository.getAllFor(): Map<String, String> =
    getAll()
