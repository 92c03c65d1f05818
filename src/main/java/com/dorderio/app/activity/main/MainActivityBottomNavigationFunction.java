/*
 * Turns MainActivity.onBottomNavigationLaidOut into a Kotlin one-argument function; the argument
 * is cast to AHBottomNavigation, so passing another view type fails with ClassCastException before
 * the activity code runs.
 */
package com.dorderio.app.activity.main;

import com.dorderio.app.widget.AHBottomNavigation;

import kotlin.jvm.functions.Function1;

public final class MainActivityBottomNavigationFunction implements Function1 {
    public MainActivityBottomNavigationFunction() {}

    @Override
    public final Object invoke(Object navigation) {
        return MainActivity.onBottomNavigationLaidOut((AHBottomNavigation) navigation);
    }

    public MainActivityBottomNavigationFunction(int i) {}
}
