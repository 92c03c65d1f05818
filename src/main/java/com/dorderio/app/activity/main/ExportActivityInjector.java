package com.dorderio.app.activity.main;

import c8.a_2;

import e8.e_2;

/**
 * Generated Hilt entry point for com.dorderio.app.activity.main.ExportActivity.
 */
@a_2(topLevelClass = ExportActivity.class)
@e_2
@o7.e_2(q7.a_2.class)
public interface ExportActivityInjector {
    /**
     * Hilt entry point for injecting ExportActivity.
     */
    void inject(ExportActivity activity);
}
