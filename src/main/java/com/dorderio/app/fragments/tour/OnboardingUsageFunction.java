/*
 * Casts its argument to AlertBuilder and returns the result of OnboardingPrompt.setUpAlert for it;
 * the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class OnboardingUsageFunction implements Function1 {
  public OnboardingUsageFunction() {}

  @Override
  public final Object invoke(Object value) {
    return OnboardingPrompt.setUpAlert((AlertBuilder) value);
  }

  public OnboardingUsageFunction(int i) {}
}
