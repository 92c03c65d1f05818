/*
 * Hilt entry point installed in the fragment component, declaring a members-injection method that
 * takes a DigitalCard fragment.
 */
package com.dorderio.app.fragments.tour;

@dagger.hilt.internal.GeneratedEntryPoint
@dagger.hilt.codegen.OriginatingElement(topLevelClass = DigitalCard.class)
@dagger.hilt.InstallIn(dagger.hilt.android.components.FragmentComponent.class)
public interface DigitalCardEntryPoint {
    void inject(DigitalCard digitalCard);
}
