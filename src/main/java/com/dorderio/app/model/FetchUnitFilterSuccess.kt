/*
 * Fetches user details and reports success without checking the result.
 */
package com.dorderio.app.model

suspend fun FormatsRepository.fetchUnitFilterSuccess(): Boolean {
    userRepository.fetchUserDetails()
    // Reached whenever fetchUserDetails returns, whatever it produced.
    return true
}
