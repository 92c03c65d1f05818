/*
 * A Hilt entry point in the fragment component. HiltLogoOptionsBaseFragment casts its generated
 * component to this type to inject a LogoOptions instance.
 */
package com.dorderio.app.fragments.create;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.android.components.FragmentComponent;

import dagger.hilt.internal.GeneratedEntryPoint;

import dagger.hilt.InstallIn;

@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
@OriginatingElement(topLevelClass = LogoOptions.class)
public interface LogoOptionsComponent {
    void inject(LogoOptions logoOptions);
}
