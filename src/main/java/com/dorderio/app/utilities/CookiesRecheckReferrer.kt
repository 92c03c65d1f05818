/*
 * Cleans up after an install referrer lookup. If the lookup did not finish, it sets a preference
 * flag so the referrer is checked again, then ends the client connection. In every case both
 * shared refs are cleared.
 */
package com.dorderio.app.utilities

import com.android.installreferrer.api.InstallReferrerClient
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.putBoolean2
import com.dorderio.core.util.logThrowable
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal fun recheckReferrer(
    finished: Ref.BooleanRef,
    ref: Ref.ObjectRef<Any?>,
    referrerClient: Ref.ObjectRef<InstallReferrerClient?>
) {
    // Only an unfinished lookup marks the recheck flag and ends the connection. A finished one
    // just has its refs cleared.
    if (!finished.element) {
        defaultPrefs().putBoolean2("prefsKeyRecheckReferrer", true)

        try {
            referrerClient.element?.endConnection()
        } catch (e: Throwable) {
            // Cancellation propagates; every other failure while ending the connection is only logged.
            if (e is CancellationException) {
                throw e
            }
            logThrowable(6, e)
        }
    }

    // Cleared even after a logged failure, so the caller's refs never keep the client or result.
    ref.element = null
    referrerClient.element = null
}
