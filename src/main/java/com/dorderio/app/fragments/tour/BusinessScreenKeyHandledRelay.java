/*
 * Callback bound to one SetupScreenBusiness instance: each ApiResponse passed to invoke goes to
 * SetupScreenBusiness.onKeyHandled along with that instance, and invoke then returns true.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class BusinessScreenKeyHandledRelay implements Function1 {
    public final SetupScreenBusiness owner;

    public BusinessScreenKeyHandledRelay(SetupScreenBusiness owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        SetupScreenBusiness.onKeyHandled(this.owner, (ApiResponse) obj);
        return true;
    }
}
