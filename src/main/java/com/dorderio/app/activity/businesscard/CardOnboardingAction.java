package com.dorderio.app.activity.businesscard;

import yb.a_2;

/**
 * Stateless action returning CardOnboardingActivity.onboardingAction() each time it runs.
 */
public final class CardOnboardingAction implements a_2 {
    public CardOnboardingAction() {}

    @Override
    public final Object invoke() {
        return CardOnboardingActivity.onboardingAction();
    }

    public CardOnboardingAction(int i) {}
}
