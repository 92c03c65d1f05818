/*
 * Hilt entry point installed in the activity component; its one method injects a ResizeActivity's
 * dependencies.
 */
package com.dorderio.app.activity;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = ResizeActivity.class)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
public interface ResizeActivitySubcomponent {
    void inject(ResizeActivity activity);
}
