package com.dorderio.app.fragments.businesscard.tour;

import kotlin.jvm.functions.Function2;

/**
 * Two-argument function that forwards a fragment and a loading flag to
 * OnboardingImageBaseFragment.onLoadingChanged.
 */
public final class OnboardingImageToggleFunction implements Function2 {
    public OnboardingImageToggleFunction() {
    }

    @Override
    public final Object invoke(Object p02, Object p12) {
        // The first argument must be an OnboardingImageBaseFragment and the second a Boolean, or
        // the casts throw.
        return OnboardingImageBaseFragment.onLoadingChanged((OnboardingImageBaseFragment) p02, (Boolean) p12);
    }

    public OnboardingImageToggleFunction(int i) {
    }
}
