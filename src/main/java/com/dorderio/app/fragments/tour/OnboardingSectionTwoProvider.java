/*
 * Stateless no-argument function that returns OnboardingSections.provideSecond() on each call; the
 * int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

public final class OnboardingSectionTwoProvider implements kotlin.jvm.functions.Function0 {
  public OnboardingSectionTwoProvider() {}

  @Override
  public final Object invoke() {
    return OnboardingSections.provideSecond();
  }

  public OnboardingSectionTwoProvider(int i) {}
}
