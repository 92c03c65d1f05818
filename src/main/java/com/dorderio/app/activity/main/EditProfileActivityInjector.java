package com.dorderio.app.activity.main;

import c8.a_2;

import e8.e_2;

/**
 * Generated Hilt entry point for com.dorderio.app.activity.main.EditProfileActivity.
 */
@a_2(topLevelClass = EditProfileActivity.class)
@e_2
@o7.e_2(q7.a_2.class)
public interface EditProfileActivityInjector {
    /**
     * Hilt entry point through which EditProfileActivity receives its members.
     */
    void inject(EditProfileActivity activity);
}
