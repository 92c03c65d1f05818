/*
 * Hilt entry point on the fragment component through which a PageOrder fragment receives its
 * injected fields.
 */
package com.dorderio.app.fragments.editor;

import dagger.hilt.android.components.FragmentComponent;

@dagger.hilt.internal.GeneratedEntryPoint
@dagger.hilt.codegen.OriginatingElement(topLevelClass = PageOrder.class)
@dagger.hilt.InstallIn(FragmentComponent.class)
public interface PageOrderInjector {
    void inject(PageOrder pageOrder);
}
