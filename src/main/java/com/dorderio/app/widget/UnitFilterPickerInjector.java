/*
 * Hilt entry point in the fragment component; BaseHiltFragment casts its generated component to
 * this type to inject a UnitFilterPicker.
 */
package com.dorderio.app.widget;

@dagger.hilt.InstallIn(dagger.hilt.android.components.FragmentComponent.class)
@dagger.hilt.internal.GeneratedEntryPoint
@dagger.hilt.codegen.OriginatingElement(topLevelClass = UnitFilterPicker.class)
public interface UnitFilterPickerInjector {
    void injectUnitFilterPicker(UnitFilterPicker unitFilterPicker);
}
