package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.base.prefs
import java.util.Locale
import java.util.TimeZone

/*
 * The user's consent to data processing (analytics and Facebook's app events). In regions where
 * the GDPR may apply it is asked for explicitly; elsewhere using the app gives it.
 */

private const val PREFS_KEY_CONSENT = "prefsKeyDataProcessingConsent"

/**
 * The device's region is one where consent has to be asked for.
 */
val needsExplicitConsent: Boolean
    get() = TimeZone.getDefault().gdprMayApply() || Locale.getDefault().country.gdprMayApply()

/**
 * Records the user's answer and applies it.
 */
@Suppress("UNUSED_PARAMETER")
fun provideUserConsent(context: Context?, consent: Boolean) {
    prefs().edit().putBoolean(PREFS_KEY_CONSENT, consent).apply()
    setDataProcessingConsent(consent)
}

/**
 * Gives consent for a user who was not asked, unless the GDPR may apply where they are; a deleted
 * account withdraws it.
 */
fun Context.provideUserConsentAsync(userDeleted: Boolean) {
    if (userDeleted) {
        provideUserConsent(this, false)
        return
    }
    if (prefs().contains(PREFS_KEY_CONSENT)) return
    gdprMayApply { mayApply -> if (!mayApply) provideUserConsent(this, true) }
}

/**
 * The user agreed to the terms of data processing.
 */
fun isTermsAccepted(): Boolean = prefs().getBoolean(PREFS_KEY_CONSENT, false)

/**
 * Users outside the GDPR regions see no disclaimer.
 */
fun isDisclaimerExempt(): Boolean = !needsExplicitConsent
