/*
 * Hilt entry point installed in the fragment component, declaring a members-injection method that
 * takes a QrFields fragment.
 */
package com.dorderio.app.fragments.tour;

@dagger.hilt.internal.GeneratedEntryPoint
@dagger.hilt.codegen.OriginatingElement(topLevelClass = QrFields.class)
@dagger.hilt.InstallIn(dagger.hilt.android.components.FragmentComponent.class)
public interface QrFieldsEntryPoint {
    void inject(QrFields qrFields);
}
