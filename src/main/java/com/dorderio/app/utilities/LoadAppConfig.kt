/*
 * Succeeds only when withConfig returns true; null counts as failure.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

internal suspend inline fun SubscriptionIab.loadAppConfig(): Boolean =
    Dorderio.configRepository().withConfig() == true
