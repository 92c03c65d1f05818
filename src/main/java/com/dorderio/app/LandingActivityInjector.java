package com.dorderio.app;

import c8.OriginatingElement;
import e8.GeneratedEntryPoint;
import o7.InstallIn;
import q7.ActivityComponent;

/**
 * Entry point that lets the ActivityComponent inject the members of LandingActivity.
 */
@OriginatingElement(topLevelClass = LandingActivity.class)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface LandingActivityInjector {
    void inject(LandingActivity landingActivity);
}
