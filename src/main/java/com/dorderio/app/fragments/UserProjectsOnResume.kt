package com.dorderio.app.fragments

import com.dorderio.app.Dorderio

/**
 * Suspends until the repository's fetchProfileAssets call (the user's assets) returns.
 */
suspend fun userProjectsOnResume() {
    Dorderio.repository.fetchProfileAssets()
}
