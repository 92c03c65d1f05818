/*
 * Hilt entry point in the fragment component, declaring the method the component implements to
 * inject the dependencies of a UserProjects instance.
 */
package com.dorderio.app.fragments;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

import dagger.hilt.android.components.FragmentComponent;

@OriginatingElement(topLevelClass = UserProjects.class)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(FragmentComponent.class)
public interface UserProjectsInjector {
    void inject(UserProjects userProjects);
}
