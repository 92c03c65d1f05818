/*
 * Two-argument callback that passes a ComponentActivity and a Uri, in that order, to
 * SessionListener.startRedirectActivity and returns its result. It holds no fields, so one
 * instance can be reused.
 */
package com.dorderio.app.utilities;

import android.net.Uri;

import androidx.activity.ComponentActivity;

import kotlin.jvm.functions.Function2;

public final class StartRedirectActivityFunction implements Function2 {
    public StartRedirectActivityFunction() {
    }

    @Override
    public final Object invoke(Object first, Object second) {
        return SessionListener.startRedirectActivity((ComponentActivity) first, (Uri) second);
    }

    public StartRedirectActivityFunction(int i) {
    }
}
