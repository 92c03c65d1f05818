/*
 * Decides whether GDPR may apply to the user by testing several country and time-zone signals
 * against the GdprRegions lists. Each check is a suspend function, paired with a callback wrapper
 * that launches it in the scope from coroutineScopeFor.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.telephony.TelephonyManager
import com.dorderio.core.util.NotificationUtils
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.coroutineScopeFor
import com.dorderio.core.util.normalizeCode
import com.dorderio.core.util.switchContext
import java.util.TimeZone
import kotlinx.coroutines.launch

/**
 * Checks the signals in a fixed order: user country, locale country, SIM or network country, then
 * default time zone. It returns true at the first match, skips null codes, and gives false only
 * when all four miss.
 */
suspend fun Context.gdprMayApply(): Boolean {
    userCountryCode()?.let {
        if (it.gdprMayApply())
            return true
    }

    if (currentLocale().country.gdprMayApply())
        return true

    simCountryCode()?.let {
        if (it.gdprMayApply())
            return true
    }

    if (TimeZone.getDefault().gdprMayApply())
        return true

    return false
}

fun Context.gdprMayApply(callback: (Boolean) -> Unit) {
    coroutineScopeFor(this).launch {
        callback(this@gdprMayApply.gdprMayApply())
    }
}

/**
 * An empty code is rejected before lookup; other codes go through normalizeCode so they match the
 * stored form.
 */
fun String.gdprMayApply() = isNotEmpty() && GdprRegions.countryCodes.contains(normalizeCode(this))

/**
 * Time-zone ids are compared exactly, with no normalization.
 */
fun TimeZone.gdprMayApply() = id.isNotEmpty() && GdprRegions.timeZoneIds.contains(id)


/**
 * Runs on the background dispatcher. If the SIM country is not two letters and the phone is not
 * CDMA, the network country is used instead. The result must be two letters or it is null, so a
 * CDMA phone with an empty SIM country gives null.
 */
suspend fun Context.simCountryCode() = switchContext(backgroundDispatcher()) {
    val tm = NotificationUtils.telephonyManager(this@simCountryCode)
    val simCountryIso = tm.simCountryIso
    (if ((simCountryIso?.length ?: 0) != 2 && tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) tm.networkCountryIso else simCountryIso)
        ?.takeIf { it.length == 2 }?.let { normalizeCode(it) }
}

fun Context.simCountryCode(callback: (String?) -> Unit) {
    coroutineScopeFor(this).launch {
        callback(this@simCountryCode.simCountryCode())
    }
}
