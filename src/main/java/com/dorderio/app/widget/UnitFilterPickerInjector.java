package com.dorderio.app.widget;

/**
 * Hilt entry point through which the component injects the fields of a UnitFilterPicker.
 */
@o7.e_2(q7.c_2.class)
@e8.e_2
@c8.a_2(topLevelClass = UnitFilterPicker.class)
public interface UnitFilterPickerInjector {
    void injectUnitFilterPicker(UnitFilterPicker unitFilterPicker);
}
