/*
 * A Hilt entry point installed in the activity component; the component implements it, and
 * inject(VideoPickerActivity) fills that activity's injected members.
 */
package com.dorderio.app.activity;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Generated Hilt entry point for com.dorderio.app.activity.VideoPickerActivity.
 */
@OriginatingElement(topLevelClass = VideoPickerActivity.class)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
public interface VideoPickerInjector {
    void inject(VideoPickerActivity activity);
}
