/*
 * Entry point that ActivityComponent implements; Hilt_AuthenticationActivity casts its component
 * to this type and calls inject with itself.
 */
package com.dorderio.app;

import dagger.hilt.codegen.OriginatingElement;

@OriginatingElement(
    topLevelClass = AuthenticationActivity.class
)
@dagger.hilt.internal.GeneratedEntryPoint
@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
public interface AuthenticationInjector {
  void inject(AuthenticationActivity authenticationActivity);
}
