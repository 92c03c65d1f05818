package com.dorderio.core.activity;

import c8.a_2;

import e8.e_2;

/**
 * Hilt_ToolbarActivity.inject casts its z6 result to this type, so that cast fails unless the
 * component implements it.
 */
@a_2(topLevelClass = ToolbarActivity.class)
@e_2
@o7.e_2(q7.a_2.class)
public interface ToolbarActivityInjector {
    void inject(ToolbarActivity toolbarActivity);
}
