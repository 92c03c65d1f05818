package com.dorderio.app.fragments.tour;

/**
 * Supplier that delegates to the second onboarding section.
 */
public final class OnboardingSectionTwoProvider implements yb.a_2 {
  public OnboardingSectionTwoProvider() {}

  @Override
  public final Object invoke() {
    return OnboardingSections.provideSecond();
  }

  public OnboardingSectionTwoProvider(int i) {}
}
