/*
 * Hilt entry point installed in FragmentComponent; HiltRecyclerFragment casts its component to
 * this interface and calls inject to fill a Placeholders instance's dependencies.
 */
package com.dorderio.app.fragments;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

import dagger.hilt.android.components.FragmentComponent;

@dagger.hilt.InstallIn(FragmentComponent.class)
@GeneratedEntryPoint
@OriginatingElement(topLevelClass = Placeholders.class)
public abstract interface PlaceholdersInjector {
    public void inject(Placeholders placeholders);
}
