/*
 * Reports a failed email sign-in as "android_error" with the exception.
 */
package com.dorderio.app

suspend fun SignIn.handleSignInException(e: Throwable, email: String?, firstName: String?) {
    reportSignInError("email", "android_error", email, firstName = firstName, throwable = e)
}
