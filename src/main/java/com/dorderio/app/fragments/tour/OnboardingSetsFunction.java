package com.dorderio.app.fragments.tour;

import java.util.Set;

/**
 * OnboardingWelcome's selection comparison: two sets count as equal when their sizes match; both
 * arguments are cast to Set.
 */
public final class OnboardingSetsFunction implements kotlin.jvm.functions.Function2 {
  public OnboardingSetsFunction() {}

  @Override
  public final Object invoke(Object first, Object second) {
    return ((Set) first).size() == ((Set) second).size();
  }

  public OnboardingSetsFunction(int i) {}
}
