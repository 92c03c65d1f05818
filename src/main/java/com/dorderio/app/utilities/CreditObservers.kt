package com.dorderio.app.utilities

import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.network.model.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads the account's credit balance from the server (which also stores it); [onCredits] gets it on the main thread,
 * or null when it could not be loaded. Stops with the activity.
 */
fun FragmentActivity.observeCredits(onCredits: (Int?) -> Unit): Job = lifecycleScope.launch {
    val result = withContext(Dispatchers.IO) { Dorderio.repository.fetchCredit() }
    onCredits((result as? ApiResult.Success)?.value)
}

/** Calls [onBalance] with the stored credit balance each time it changes, as long as the activity lives. */
fun FragmentActivity?.observeBalance(onBalance: (Int?) -> Unit) {
    val activity = this ?: return
    val prefs = userPreferences()
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { changed, key ->
        if (key == AppConfig.PREFS_KEY_CREDIT) onBalance(changed.getInt(key, 0))
    }
    prefs.registerOnSharedPreferenceChangeListener(listener)
    activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) = prefs.unregisterOnSharedPreferenceChangeListener(listener)
    })
}
