/*
 * Stateless no-argument function that returns OnboardingSections.provideFirst() on each call; the
 * int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

public final class OnboardingSectionOneProvider implements kotlin.jvm.functions.Function0 {
  public OnboardingSectionOneProvider() {}

  @Override
  public final Object invoke() {
    return OnboardingSections.provideFirst();
  }

  public OnboardingSectionOneProvider(int i) {}
}
