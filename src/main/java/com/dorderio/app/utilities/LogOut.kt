package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.dorderio.app.AppConfig
import com.dorderio.app.LandingActivity
import com.dorderio.app.model.Company
import com.dorderio.core.base.prefs
import java.util.Locale

/**
 * Why a session ends: the user chose to ([ACTIVE]), the session could not be renewed ([SILENT]),
 * an account recovery signs in again ([RECOVER]), or a migration to the new sign-in API ([NEW_API]).
 */
enum class LogOutFlow {
    ACTIVE,
    SILENT,
    RECOVER,
    NEW_API
}

/**
 * Ends the session: signs out of Google and Facebook, forgets the stored sign-in and returns to
 * the landing screen, which offers [company]'s sign-in when one is given. The email stays to fill
 * in the next sign-in. A migration ([LogOutFlow.NEW_API]) runs before any screen, so it leaves the
 * screens alone; [fromOnPause] closes the calling screen as well. What the account cached goes too.
 */
fun Context.logOut(flow: LogOutFlow = LogOutFlow.ACTIVE, fromOnPause: Boolean = false, company: Company? = null) {
    Analytics.logEvent("Log out", mapOf("flow" to flow.name.lowercase(Locale.ROOT)))

    GoogleAuthentication.signOut(this)
    logOutOfFacebook()

    prefs().edit()
        .remove(AppConfig.USER_ID)
        .remove(AppConfig.USER_TOKEN)
        .remove(AppConfig.USER_HASH)
        .remove(AppConfig.PREFS_KEY_JWT_TOKEN)
        .remove(AppConfig.USER_PROFILE_KEY_HASHED_PASSWORD)
        .remove(AppConfig.USER_PROFILE_KEY_GOOGLE_TOKEN)
        .remove(AppConfig.USER_PROFILE_KEY_FACEBOOK_TOKEN)
        .apply()
    clearUserData(this)

    if (flow == LogOutFlow.NEW_API) return

    startActivity(
        Intent(this, LandingActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra("argCompanyDomain", company?.domain)
            .putExtra("argLogOutFlow", flow.name)
    )

    if (fromOnPause && this is Activity) finish()
}
