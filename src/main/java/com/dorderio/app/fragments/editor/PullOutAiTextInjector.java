/*
 * Hilt entry point on the fragment component through which a PullOutAiText fragment receives its
 * injected fields.
 */
package com.dorderio.app.fragments.editor;

import dagger.hilt.android.components.FragmentComponent;

@dagger.hilt.internal.GeneratedEntryPoint
@dagger.hilt.codegen.OriginatingElement(topLevelClass = PullOutAiText.class)
@dagger.hilt.InstallIn(FragmentComponent.class)
public interface PullOutAiTextInjector {
    void inject(PullOutAiText pullOutAiText);
}
