/*
 * Callback bound to one SetupScreenEmployees instance; each ApiResponse passed to invoke goes to
 * SetupScreenEmployees.onDescriptionAction with that instance, and invoke then returns true.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class EmployeesDescriptionRelay implements Function1 {
    public final SetupScreenEmployees owner;

    public EmployeesDescriptionRelay(SetupScreenEmployees owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        SetupScreenEmployees.onDescriptionAction(this.owner, (ApiResponse) obj);
        return true;
    }
}
