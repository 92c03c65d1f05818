package com.dorderio.app.fragments

import com.dorderio.app.Dorderio

/**
 * Suspends until the repository's fetchUserAssets call returns.
 */
suspend fun userProjectsOnResume() {
    Dorderio.repository.fetchUserAssets()
}
