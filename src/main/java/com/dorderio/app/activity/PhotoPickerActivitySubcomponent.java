package com.dorderio.app.activity;

import c8.a_2;

import e8.e_2;

/**
 * Injection entry point scoped to the photo picker activity.
 */
@a_2(topLevelClass = PhotoPickerActivity.class)
@e_2
@o7.e_2(q7.a_2.class)
public interface PhotoPickerActivitySubcomponent {
    void inject(PhotoPickerActivity activity);
}
