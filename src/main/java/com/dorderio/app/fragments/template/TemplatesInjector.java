/*
 * Hilt entry point on the fragment component. HiltTemplatesFragmentBase casts its component to
 * this type to inject a Templates instance once.
 */
package com.dorderio.app.fragments.template;

import dagger.hilt.internal.GeneratedEntryPoint;

import dagger.hilt.android.components.FragmentComponent;

@dagger.hilt.codegen.OriginatingElement(
        topLevelClass = Templates.class
)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(FragmentComponent.class)
public interface TemplatesInjector {
  void inject(Templates templates);
}
