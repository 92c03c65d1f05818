package com.dorderio.app.fragments;

import codegen.OriginatingType;

import generated.EntryPointMarker;

import components.FragmentLevelComponent;

import install.InstallTarget;

/**
 * Entry point installed in the fragment component, through which the Team fragment receives its
 * fields.
 */
@OriginatingType(topLevelClass = Team.class)
@EntryPointMarker
@InstallTarget(FragmentLevelComponent.class)
public interface TeamInjector {
    void inject(Team team);
}
