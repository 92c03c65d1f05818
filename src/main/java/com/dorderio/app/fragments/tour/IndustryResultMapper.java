/*
 * Stateless function that casts its argument to f1.a_2 and returns the result of
 * BusinessOnboardingSetupIndustry.SearchViewHolder.toSearchLabel for it; the int constructor
 * ignores its value.
 */
package com.dorderio.app.fragments.tour;

import kotlin.jvm.functions.Function1;

public final class IndustryResultMapper implements Function1 {
    public IndustryResultMapper() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return BusinessOnboardingSetupIndustry.SearchViewHolder.toSearchLabel((f1.a_2) obj);
    }

    public IndustryResultMapper(int i) {
    }
}
