/*
 * Declares the Hilt entry point in the activity component through which a SchedulePostActivity
 * receives member injection via its inject method.
 */
package com.dorderio.app.activity.main;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = SchedulePostActivity.class
)
@GeneratedEntryPoint
@InstallIn({ActivityComponent.class})
public interface SchedulePostActivityInjector {
  void inject(SchedulePostActivity schedulePostActivity);
}
