/*
 * Hilt entry point installed in the activity component. Hilt_ToolbarActivity casts its generated
 * component to this type and calls inject to fill ToolbarActivity's fields.
 */
package com.dorderio.core.activity;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = ToolbarActivity.class)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
public interface ToolbarActivityInjector {
    void inject(ToolbarActivity toolbarActivity);
}
