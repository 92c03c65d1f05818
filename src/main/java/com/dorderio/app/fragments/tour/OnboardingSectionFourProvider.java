/*
 * Stateless no-argument function that returns OnboardingSections.provideFourth() on each call; the
 * int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

public final class OnboardingSectionFourProvider implements kotlin.jvm.functions.Function0 {
  public OnboardingSectionFourProvider() {}

  @Override
  public final Object invoke() {
    return OnboardingSections.provideFourth();
  }

  public OnboardingSectionFourProvider(int i) {}
}
