package com.dorderio.app.fragments.businesscard.tour;

import codegen.TopLevelOrigin;

import components.FragmentLevelComponent;

import hilt.EntryPointMarker;

import install.InstallInto;

/**
 * Entry point into the fragment-level component; HiltCardTypeBaseFragment casts its generated
 * component to this type to inject CardTypeFragment.
 */
@EntryPointMarker
@InstallInto(FragmentLevelComponent.class)
@TopLevelOrigin(topLevelClass = CardTypeFragment.class)
public interface CardTypeFragmentComponent {
    /**
     * Fills the injectable members of the given fragment; the base class calls it at most once per
     * instance.
     */
    void injectCardTypeFragment(CardTypeFragment cardTypeFragment);
}
