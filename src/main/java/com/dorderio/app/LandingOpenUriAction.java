/*
 * Captures an activity and a Uri so that a later no-argument invoke calls LandingActivity.openUri
 * with both; once openUri returns, it returns Boolean.TRUE.
 */
package com.dorderio.app;

import android.net.Uri;

import kotlin.jvm.functions.Function0;

public final class LandingOpenUriAction implements Function0 {
    public final LandingActivity activity;
    public final Uri uri;

    public LandingOpenUriAction(LandingActivity landingActivity, Uri uri) {
        this.activity = landingActivity;
        this.uri = uri;
    }

    @Override
    public final Object invoke() {
        LandingActivity.openUri(this.activity, this.uri);
        return Boolean.TRUE;
    }
}
