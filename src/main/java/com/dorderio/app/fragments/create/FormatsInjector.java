/*
 * Hilt entry point on the fragment component through which a Formats fragment receives its
 * injected fields.
 */
package com.dorderio.app.fragments.create;

import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@dagger.hilt.codegen.OriginatingElement(topLevelClass = Formats.class)
@dagger.hilt.InstallIn(dagger.hilt.android.components.FragmentComponent.class)
public interface FormatsInjector {
    void inject(Formats formats);
}
