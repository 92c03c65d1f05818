/*
 * Hilt entry point installed in the activity component; its one method injects a
 * PhotoPickerActivity's dependencies from that component.
 */
package com.dorderio.app.activity;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = PhotoPickerActivity.class)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
public interface PhotoPickerActivitySubcomponent {
    void inject(PhotoPickerActivity activity);
}
