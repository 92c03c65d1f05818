/*
 * Hilt entry point, installed in the fragment component, declaring the inject method the component
 * implements to fill the dependencies of an UpdateWorkspace.
 */
package com.dorderio.app.fragments;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

import dagger.hilt.android.components.FragmentComponent;

@OriginatingElement(topLevelClass = UpdateWorkspace.class)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(FragmentComponent.class)
public interface UpdateWorkspaceInjector {
    void inject(UpdateWorkspace updateWorkspace);
}
