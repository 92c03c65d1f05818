/*
 * Suspending extension on Dorderio whose inferred result is whatever loadUsage returns.
 */
package com.dorderio.app

import com.dorderio.app.utilities.loadUsage

suspend fun Dorderio.usageFor() = loadUsage()
