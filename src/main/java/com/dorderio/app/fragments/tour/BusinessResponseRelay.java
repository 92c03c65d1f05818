/*
 * Callback bound to one SetupBusiness instance that hands each ApiResponse it receives to
 * SetupBusiness.onResponse with that instance, then reports true to its caller.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class BusinessResponseRelay implements Function1 {
    public final SetupBusiness owner;

    public BusinessResponseRelay(SetupBusiness owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The cast throws ClassCastException if the argument is not an ApiResponse.
        SetupBusiness.onResponse(this.owner, (ApiResponse) obj);
        return true;
    }
}
