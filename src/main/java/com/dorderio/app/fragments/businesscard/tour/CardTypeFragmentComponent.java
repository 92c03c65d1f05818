/*
 * A Hilt entry point installed in the fragment component. HiltCardTypeBaseFragment.injectFragment
 * casts its generated component to this type and calls it to inject a CardTypeFragment.
 */
package com.dorderio.app.fragments.businesscard.tour;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.android.components.FragmentComponent;

import dagger.hilt.internal.GeneratedEntryPoint;

import dagger.hilt.InstallIn;

@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
@OriginatingElement(topLevelClass = CardTypeFragment.class)
public interface CardTypeFragmentComponent {
    void injectCardTypeFragment(CardTypeFragment cardTypeFragment);
}
