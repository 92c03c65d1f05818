/*
 * Continues a new Google user's sign-in by fetching companies and proceeding.
 */
package com.dorderio.app

internal suspend fun SignIn.onGoogleNewUserCallback(newUser: Boolean) {
    fetchCompaniesAndProceed("g", newUser)
}
