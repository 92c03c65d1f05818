package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResult;

import kotlin.jvm.functions.Function1;

/**
 * Hands the result to the captured welcome screen and always returns TRUE.
 */
public final class OnboardingWelcomeFunction implements Function1 {
  public final OnboardingWelcome welcome;

  public OnboardingWelcomeFunction(OnboardingWelcome welcome) {
    this.welcome = welcome;
  }

  @Override
  public final Object invoke(Object value) {
    OnboardingWelcome.onWelcomeResult(welcome, (ApiResult) value);
    return Boolean.TRUE;
  }
}
