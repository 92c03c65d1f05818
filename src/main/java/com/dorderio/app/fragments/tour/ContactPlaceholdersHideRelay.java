/*
 * Callback bound to one SetupPlaceholdersContact instance; invoke casts its argument to
 * ApiResponse, passes both to SetupPlaceholdersContact.onHideRequested, then returns true
 * regardless of the outcome.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class ContactPlaceholdersHideRelay implements Function1 {
    public final SetupPlaceholdersContact owner;

    public ContactPlaceholdersHideRelay(SetupPlaceholdersContact owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        SetupPlaceholdersContact.onHideRequested(this.owner, (ApiResponse) obj);
        return true;
    }
}
