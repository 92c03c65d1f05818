package com.dorderio.app

import android.os.Bundle

/**
 * The landing sign-in for a guest who has to sign up to go on (the business card onboarding opens
 * it): it always runs in guest-mode redirect, so it returns to its caller once signed in and its
 * skip button only closes it.
 */
class AuthenticationActivity : Hilt_AuthenticationActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("REDIRECT_FROM_GUEST_MODE", true)
        super.onCreate(savedInstanceState)
    }
}
