/*
 * Hilt entry point installed in the activity component; its single method injects dependencies
 * into a LandingActivity instance that already exists.
 */
package com.dorderio.app;

import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;

@OriginatingElement(topLevelClass = LandingActivity.class)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface LandingActivityInjector {
    void inject(LandingActivity landingActivity);
}
