package com.dorderio.app.fragments.tour;

/**
 * Supplier that delegates to the first onboarding section.
 */
public final class OnboardingSectionOneProvider implements yb.a_2 {
  public OnboardingSectionOneProvider() {}

  @Override
  public final Object invoke() {
    return OnboardingSections.provideFirst();
  }

  public OnboardingSectionOneProvider(int i) {}
}
