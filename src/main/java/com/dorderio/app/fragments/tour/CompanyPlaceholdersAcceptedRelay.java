/*
 * Callback holding one SetupPlaceholdersCompany; invoke casts the incoming value to ApiResponse,
 * runs SetupPlaceholdersCompany.onSomethingAccepted with the stored instance and returns true, so
 * a non-ApiResponse argument throws ClassCastException.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class CompanyPlaceholdersAcceptedRelay implements Function1 {
    public final SetupPlaceholdersCompany owner;

    public CompanyPlaceholdersAcceptedRelay(SetupPlaceholdersCompany owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        SetupPlaceholdersCompany.onSomethingAccepted(this.owner, (ApiResponse) obj);
        return true;
    }
}
