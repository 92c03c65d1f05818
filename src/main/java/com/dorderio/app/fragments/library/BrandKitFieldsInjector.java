/*
 * Declares the Hilt entry point, installed in the fragment component, through which a
 * BrandKitFields instance receives its injected members.
 */
package com.dorderio.app.fragments.library;

import dagger.hilt.internal.GeneratedEntryPoint;

import dagger.hilt.android.components.FragmentComponent;

@dagger.hilt.codegen.OriginatingElement(
        topLevelClass = BrandKitFields.class
)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(FragmentComponent.class)
public interface BrandKitFieldsInjector {
  void inject(BrandKitFields brandKitFields);
}
