/*
 * A Hilt entry point on the activity component; Hilt_EditProfileActivity casts its component to
 * this interface and calls inject with itself to fill its fields.
 */
package com.dorderio.app.activity.main;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Generated Hilt entry point for com.dorderio.app.activity.main.EditProfileActivity.
 */
@OriginatingElement(topLevelClass = EditProfileActivity.class)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
public interface EditProfileActivityInjector {
    void inject(EditProfileActivity activity);
}
