/*
 * Callback bound to one BusinessOnboardingSetupIndustry instance; invoke casts its argument to
 * ApiResponse, passes both to BusinessOnboardingSetupIndustry.onTypeSelectedAndReturn and returns
 * true regardless of the outcome.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResponse;

import kotlin.jvm.functions.Function1;

public final class IndustryTypeSelectedRelay implements Function1 {
    public final BusinessOnboardingSetupIndustry owner;

    public IndustryTypeSelectedRelay(BusinessOnboardingSetupIndustry owner) {
        this.owner = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        BusinessOnboardingSetupIndustry.onTypeSelectedAndReturn(this.owner, (ApiResponse) obj);
        return true;
    }
}
