/*
 * Holds no state, so one instance can be reused; whatever the domain computation returns,
 * including null, is passed through unchanged to the caller.
 */
package com.dorderio.app.fragments;

import kotlin.jvm.functions.Function0;

/**
 * A supplier that returns DesktopFeatures.Companion.computeCompanyDomain() on each call.
 */
public final class DesktopFeaturesCompanyDomainFunction implements Function0 {
    public DesktopFeaturesCompanyDomainFunction() {}

    @Override
    public final Object invoke() {
        return DesktopFeatures.Companion.computeCompanyDomain();
    }

    public DesktopFeaturesCompanyDomainFunction(int i) {}
}
