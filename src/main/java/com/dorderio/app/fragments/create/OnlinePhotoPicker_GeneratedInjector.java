/*
 * Hilt entry point installed in the fragment component; its inject method is how an
 * OnlinePhotoPicker fragment has its injected fields filled.
 */
package com.dorderio.app.fragments.create;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = OnlinePhotoPicker.class)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface OnlinePhotoPicker_GeneratedInjector {
    void inject(OnlinePhotoPicker onlinePhotoPicker);
}
