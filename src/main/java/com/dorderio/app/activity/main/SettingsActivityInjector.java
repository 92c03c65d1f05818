/*
 * Hilt entry point in ActivityComponent whose inject method lets that component fill
 * SettingsActivity's injected fields.
 */
package com.dorderio.app.activity.main;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = SettingsActivity.class)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
public interface SettingsActivityInjector {
    void inject(SettingsActivity settingsActivity);
}
