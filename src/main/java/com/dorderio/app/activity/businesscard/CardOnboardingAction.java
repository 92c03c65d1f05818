/*
 * A stateless no-argument Kotlin function that returns the result of
 * CardOnboardingActivity.onboardingAction.
 */
package com.dorderio.app.activity.businesscard;

import kotlin.jvm.functions.Function0;

public final class CardOnboardingAction implements Function0 {
    public CardOnboardingAction() {}

    @Override
    public final Object invoke() {
        return CardOnboardingActivity.onboardingAction();
    }

    /**
     * The int argument is ignored.
     */
    public CardOnboardingAction(int i) {}
}
