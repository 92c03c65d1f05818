/*
 * Hilt entry point installed in ActivityComponent; its inject method lets that component fill
 * MainActivity's injected fields.
 */
package com.dorderio.app.activity.main;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = MainActivity.class)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
public interface MainActivityInjector {
    void inject(MainActivity mainActivity);
}
