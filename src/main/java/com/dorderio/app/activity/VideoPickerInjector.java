package com.dorderio.app.activity;

import c8.a_2;

import e8.e_2;

/**
 * Generated Hilt entry point for com.dorderio.app.activity.VideoPickerActivity.
 */
@a_2(topLevelClass = VideoPickerActivity.class)
@e_2
@o7.e_2(q7.a_2.class)
public interface VideoPickerInjector {
    /**
     * Hilt entry point through which VideoPickerActivity receives its members.
     */
    void inject(VideoPickerActivity activity);
}
