/*
 * Caches SharedPreferences wrappers per target name, with a null target meaning the default
 * preferences file, and creates each one from the application context on first request. The set of
 * known target names is itself kept in the default preferences, so addTargets and removeTargets
 * rewrite the whole stored set through the targets property. preloadAll opens the default file and
 * then every stored target. getOrCreatePreferences and preloadAll are synchronized on this object,
 * so the cache lookup and insert happen together.
 */
package com.dorderio.core.base

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.dorderio.businesscards.R

object Preferences {

    /**
     * A HashMap accepts a null key, which here stands for the default preferences.
     */
    private val sharedPreferencesByTarget = hashMapOf<String?, SharedPreferences>()

    /**
     * Set union, so names already present are not duplicated; apply returns Preferences so calls
     * can be chained.
     */
    fun addTargets(vararg targets: String) = apply { this.targets = this.targets + targets }

    @Synchronized
    @JvmOverloads
    fun getOrCreatePreferences(
        context: Context,
        target: String? = null,
        storeReference: Boolean = true
    ): SharedPreferences =
        if (storeReference && target in sharedPreferencesByTarget)
            /**
             * Reached only on a cache hit; with storeReference false, every call builds a new
             * wrapper and leaves the cache untouched.
             */
            sharedPreferencesByTarget.getValue(target)
        else {
            // Using the application context keeps cached instances from holding a short-lived
            // Activity context.
            val applicationContext = context.applicationContext

            (if (target != null) {
                applicationContext.getSharedPreferences(target, Context.MODE_PRIVATE)
            } else {
                PreferenceManager.getDefaultSharedPreferences(applicationContext)
            }).let {
                DorderioSharedPreferences(it, currentScope).also {
                    @Suppress("CascadeIf")
                    if (storeReference)
                        sharedPreferencesByTarget[target] = it
                }
            }
        }

    internal fun getPreferenceMap() = sharedPreferencesByTarget

    var targets: Set<String>
        get() = defaultPreferences().stringSet(R.string.key_preference_targets)
        set(value) {
            defaultPreferences().setStringSet(R.string.key_preference_targets, value)
        }

    /**
     * Names that are not in the set are ignored.
     */
    fun removeTargets(vararg targets: String) = apply { this.targets = this.targets - targets }

    @Synchronized
    fun preloadAll(context: Context) {
        val applicationContext = context.applicationContext
        getOrCreatePreferences(applicationContext)

        for (target in targets)
            getOrCreatePreferences(applicationContext, target)
    }
}
