package com.dorderio.app.fragments.tour;

import java.util.Set;

/**
 * Compares two selection sets through OnboardingWelcome, with both arguments cast to Set.
 */
public final class OnboardingSetsFunction implements kotlin.jvm.functions.Function2 {
  public OnboardingSetsFunction() {}

  @Override
  public final Object invoke(Object first, Object second) {
    return OnboardingWelcome.compareSelections((Set) first, (Set) second);
  }

  public OnboardingSetsFunction(int i) {}
}
