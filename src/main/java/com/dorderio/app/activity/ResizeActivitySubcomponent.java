package com.dorderio.app.activity;

import c8.a_2;

import e8.e_2;

/**
 * Injection entry point scoped to the resize activity.
 */
@a_2(topLevelClass = ResizeActivity.class)
@e_2
@o7.e_2(q7.a_2.class)
public interface ResizeActivitySubcomponent {
    void inject(ResizeActivity activity);
}
