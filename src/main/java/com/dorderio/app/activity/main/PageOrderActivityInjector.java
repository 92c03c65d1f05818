/*
 * Declares the Hilt entry point in the activity component whose inject method performs member
 * injection on a PageOrderActivity.
 */
package com.dorderio.app.activity.main;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = PageOrderActivity.class
)
@GeneratedEntryPoint
@InstallIn({ActivityComponent.class})
public interface PageOrderActivityInjector {
  void inject(PageOrderActivity pageOrderActivity);
}
