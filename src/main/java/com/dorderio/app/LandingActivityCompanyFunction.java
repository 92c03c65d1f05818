/*
 * Binds a LandingActivity and a Uri at construction; when invoked with a Company, it passes all
 * three to LandingActivity.onCompanySelected and always returns Boolean.TRUE. A non-Company
 * argument fails the cast before the handler runs.
 */
package com.dorderio.app;

import android.net.Uri;

import com.dorderio.app.model.Company;

import kotlin.jvm.functions.Function1;

public final class LandingActivityCompanyFunction implements Function1 {
    public final LandingActivity landingActivity;
    public final Uri uri;

    public LandingActivityCompanyFunction(LandingActivity landingActivity, Uri uri) {
        this.landingActivity = landingActivity;
        this.uri = uri;
    }

    @Override
    public final Object invoke(Object company) {
        LandingActivity.onCompanySelected(landingActivity, uri, (Company) company);
        return Boolean.TRUE;
    }
}
