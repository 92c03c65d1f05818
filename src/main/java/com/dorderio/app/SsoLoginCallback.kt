/*
 * Defers an SSO login request through LandingActivity.requestSsoLogin, using the fixed "login/sso"
 * path.
 */
package com.dorderio.app

import android.view.View
import androidx.appcompat.app.AlertDialog
import kotlin.Function0 as ViewProvider
import kotlin.jvm.internal.Ref

/**
 * Function0 is imported as ViewProvider, so this class is an ordinary () -> Unit.
 */
class SsoLoginCallback(val dialog: AlertDialog, val title: String, val email: String, val anchorView: View, val resultRef: Ref.ObjectRef<*>, val activity: LandingActivity) : ViewProvider<Unit> {
    override fun invoke() = LandingActivity.requestSsoLogin(dialog, "login/sso", email, anchorView, resultRef, activity)
}
