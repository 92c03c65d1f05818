package com.dorderio.app.fragments;

import yb.a_2;

/**
 * A supplier that returns DesktopFeatures.getCompanyDomainText on each call.
 */
public final class DesktopFeaturesCompanyDomainFunction implements a_2 {
    public DesktopFeaturesCompanyDomainFunction() {}

    @Override
    public final Object invoke() {
        return DesktopFeatures.getCompanyDomainText();
    }

    /**
     * The int argument is ignored, so this builds the same function.
     */
    public DesktopFeaturesCompanyDomainFunction(int i) {}
}
