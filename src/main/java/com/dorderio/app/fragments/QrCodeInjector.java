/*
 * Hilt entry point installed in the fragment component, declaring the method through which the
 * component injects the dependencies of a QrCode instance.
 */
package com.dorderio.app.fragments;

import dagger.hilt.codegen.OriginatingElement;

import dagger.hilt.internal.GeneratedEntryPoint;

import dagger.hilt.android.components.FragmentComponent;

@OriginatingElement(topLevelClass = QrCode.class)
@GeneratedEntryPoint
@dagger.hilt.InstallIn(FragmentComponent.class)
public interface QrCodeInjector {
    void inject(QrCode qrCode);
}
