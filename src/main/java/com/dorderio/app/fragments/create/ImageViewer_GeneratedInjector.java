/*
 * Hilt entry point installed in the fragment component; calling inject on it lets the component
 * populate an ImageViewer fragment's injected fields.
 */
package com.dorderio.app.fragments.create;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = ImageViewer.class)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface ImageViewer_GeneratedInjector {
    void inject(ImageViewer imageViewer);
}
