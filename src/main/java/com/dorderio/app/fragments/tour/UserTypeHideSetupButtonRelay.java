/*
 * Callback bound to one SetupScreenUserType instance; invoke casts its argument to ApiResponse,
 * passes both to SetupScreenUserType.onHideSetupButton and returns true whatever that call did.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class UserTypeHideSetupButtonRelay implements Function1 {
    public final SetupScreenUserType owner;

    public UserTypeHideSetupButtonRelay(SetupScreenUserType owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        SetupScreenUserType.onHideSetupButton(this.owner, (ApiResponse) obj);
        return true;
    }
}
