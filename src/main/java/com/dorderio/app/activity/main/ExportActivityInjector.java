/*
 * A Hilt entry point in the activity component; Hilt_ExportActivity casts its component to this
 * interface and passes itself to inject.
 */
package com.dorderio.app.activity.main;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Generated Hilt entry point for com.dorderio.app.activity.main.ExportActivity.
 */
@OriginatingElement(topLevelClass = ExportActivity.class)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
public interface ExportActivityInjector {
    void inject(ExportActivity activity);
}
