/*
 * Hilt entry point installed in the fragment component; its inject method is how the component
 * fills the injected fields of a Create fragment.
 */
package com.dorderio.app.fragments.create;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = Create.class)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface Create_GeneratedInjector {
    void inject(Create create);
}
