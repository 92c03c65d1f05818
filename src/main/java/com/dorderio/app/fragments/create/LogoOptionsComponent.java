package com.dorderio.app.fragments.create;

import codegen.TopLevelOrigin;

import components.FragmentLevelComponent;

import hilt.EntryPointMarker;

import install.InstallInto;

/**
 * Entry point that HiltLogoOptionsBaseFragment casts its generated component to in order to inject
 * LogoOptions.
 */
@EntryPointMarker
@InstallInto(FragmentLevelComponent.class)
@TopLevelOrigin(topLevelClass = LogoOptions.class)
public interface LogoOptionsComponent {
    /**
     * Fills the injectable members of LogoOptions; the base class calls it at most once per
     * instance.
     */
    void injectLogoOptions(LogoOptions logoOptions);
}
