/*
 * A Hilt entry point in the activity component whose inject method takes a CardEditorActivity;
 * Hilt_CardEditorActivity casts its component to this type.
 */
package com.dorderio.app.activity.businesscard;

import dagger.hilt.codegen.OriginatingElement;

/**
 * Generated Hilt entry point for com.dorderio.app.activity.businesscard.CardEditorActivity.
 */
@OriginatingElement(topLevelClass = CardEditorActivity.class)
@dagger.hilt.internal.GeneratedEntryPoint
@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
public interface CardEditorActivityInjector {
    void inject(CardEditorActivity activity);
}
