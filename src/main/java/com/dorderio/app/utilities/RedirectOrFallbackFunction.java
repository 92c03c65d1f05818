/*
 * Defers a redirect decision by capturing a Context, a fallback Intent and a fallback action. Each
 * invoke passes all three to RedirectTarget.redirectOrFallback and returns its result.
 */
package com.dorderio.app.utilities;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.functions.Function0;

public final class RedirectOrFallbackFunction implements Function0 {
    public final Context $context;
    public final Intent $fallbackIntent;
    public final Function0 $fallback;

    public RedirectOrFallbackFunction(Context $context, Intent $fallbackIntent, Function0 $fallback) {
        this.$context = $context;
        this.$fallbackIntent = $fallbackIntent;
        this.$fallback = $fallback;
    }

    @Override
    public final Object invoke() {
        // Holding the Context in a field keeps it reachable for as long as this function object
        // lives.
        return RedirectTarget.redirectOrFallback(this.$context, this.$fallbackIntent, this.$fallback);
    }
}
