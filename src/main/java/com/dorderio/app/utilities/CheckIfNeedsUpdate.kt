package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.AppConfig
import com.dorderio.app.BuildConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.ForceUpdateActivity
import com.dorderio.app.PleaseUpdateActivity
import com.dorderio.core.base.prefs
import com.dorderio.core.util.intentFor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Compares this build (BuildConfig.VERSION_CODE) with the app versions of the config
 * ("config/app_versions.json": the "android" section's "minimum" and "recommended" version codes).
 * Below the minimum the forced update screen opens, also on later starts before the next check
 * (the version is kept under [AppConfig.KEY_FORCE_UPDATE_VERSION]); below the recommended version
 * the "please update" screen asks, at most once a day. The versions are asked for at most once an
 * hour.
 */
suspend fun Activity.checkIfNeedsUpdate() {
    val prefs = prefs()
    val now = System.currentTimeMillis()

    if (now - prefs.getLong(AppConfig.KEY_LAST_CHECKED_FOR_UPDATE, 0L) >= TimeUnit.HOURS.toMillis(1)) {
        val android = Dorderio.repository.request<JSONObject>("config/app_versions.json").result?.optJSONObject("android")
        if (android != null) {
            val minimum = android.optInt("minimum")
            val recommended = android.optInt("recommended")
            prefs.edit()
                .putLong(AppConfig.KEY_LAST_CHECKED_FOR_UPDATE, now)
                .putInt(AppConfig.KEY_FORCE_UPDATE_VERSION, minimum)
                .apply()

            if (minimum <= BuildConfig.VERSION_CODE && recommended > BuildConfig.VERSION_CODE && !isFinishing &&
                now - prefs.getLong(AppConfig.KEY_LAST_RECOMMENDED_UPDATE_ALERT_TIME, 0L) >= TimeUnit.DAYS.toMillis(1)) {
                prefs.edit().putLong(AppConfig.KEY_LAST_RECOMMENDED_UPDATE_ALERT_TIME, now).apply()
                startActivity(intentFor<PleaseUpdateActivity>())
            }
        }
    }

    if (prefs.getInt(AppConfig.KEY_FORCE_UPDATE_VERSION, 0) > BuildConfig.VERSION_CODE && !isFinishing)
        startActivity(intentFor<ForceUpdateActivity>())
}
