/*
 * Hilt entry point installed in the fragment component, through which the generated component
 * injects the fields of a Team fragment.
 */
package com.dorderio.app.fragments;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

import dagger.hilt.android.components.FragmentComponent;

import dagger.hilt.InstallIn;

@OriginatingElement(topLevelClass = Team.class)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface TeamInjector {
    void inject(Team team);
}
