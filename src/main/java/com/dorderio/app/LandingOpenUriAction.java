package com.dorderio.app;

import android.net.Uri;

import yb.a_2;

/**
 * Defers opening the URI until invoked. It always returns TRUE, whatever openUri does.
 */
public final class LandingOpenUriAction implements a_2 {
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
