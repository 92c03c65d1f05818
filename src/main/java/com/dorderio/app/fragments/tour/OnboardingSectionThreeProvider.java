/*
 * Stateless no-argument function that returns OnboardingSections.provideThird() on each call; the
 * int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

public final class OnboardingSectionThreeProvider implements kotlin.jvm.functions.Function0 {
  public OnboardingSectionThreeProvider() {}

  @Override
  public final Object invoke() {
    return OnboardingSections.provideThird();
  }

  public OnboardingSectionThreeProvider(int i) {}
}
