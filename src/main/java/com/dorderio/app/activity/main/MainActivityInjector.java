package com.dorderio.app.activity.main;

import c8.a_2;

import e8.e_2;

/**
 * Injection entry point for MainActivity, generated to match MainActivityMembersInjector.
 */
@a_2(topLevelClass = MainActivity.class)
@e_2
@o7.e_2(q7.a_2.class)
public interface MainActivityInjector {
    void injectMainActivity(MainActivity mainActivity);
}
