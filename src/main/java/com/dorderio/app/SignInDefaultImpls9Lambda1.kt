/*
 * Starts sign-in with flow "email" and false as the second argument.
 */
package com.dorderio.app

suspend fun SignIn.signInWithEmail() {
    startSignIn("email", false)
}
