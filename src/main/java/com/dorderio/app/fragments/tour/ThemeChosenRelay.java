/*
 * Callback bound to one SetupAppTheme instance; each ApiResponse passed to invoke goes to
 * SetupAppTheme.onThemeChosen with that instance, and invoke then returns true.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class ThemeChosenRelay implements Function1 {
    public final SetupAppTheme owner;

    public ThemeChosenRelay(SetupAppTheme owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        SetupAppTheme.onThemeChosen(this.owner, (ApiResponse) obj);
        return true;
    }
}
