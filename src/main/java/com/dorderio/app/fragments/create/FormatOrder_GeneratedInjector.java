/*
 * Hilt entry point in the fragment component through which a FormatOrder fragment receives its
 * injected fields by way of the inject method.
 */
package com.dorderio.app.fragments.create;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = FormatOrder.class)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface FormatOrder_GeneratedInjector {
    void inject(FormatOrder formatOrder);
}
