/*
 * Checks whether a package is installed and enabled. If getPackageInfo succeeds, the enabled flag
 * is returned at once. A NameNotFoundException gives false with only a verbose log. Any other
 * error is warned about, and the check falls back to needing a launch intent and the enabled flag.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.pm.PackageManager
import com.dorderio.core.util.verbose
import com.dorderio.core.util.warn
import java.util.concurrent.CancellationException

/**
 * Verifies that a package was correctly installed and is enabled.
 */
internal fun Context.isInstalled(packageName: String): Boolean {
    // A successful lookup returns from the function, so e only ever holds a caught Throwable.
    val e = try {
        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)

        return packageManager.getApplicationInfo(packageName, 0).enabled
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than being treated as a lookup failure.
        throw e
    } catch (e: Throwable) {
        e
    }

    if (e is PackageManager.NameNotFoundException) {
        verbose("Error resolving $packageName", e)
        return false
    }

    warn("Error resolving $packageName", e)

    return try {
        packageManager.getLaunchIntentForPackage(packageName) != null && packageManager.getApplicationInfo(packageName, 0).enabled
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        warn("Error resolving $packageName", e)
        false
    }
}
