package com.dorderio.app.fragments.tour;

import android.view.View;

import kotlin.jvm.functions.Function1;

/**
 * Failure handler of the welcome screen's usage request: hides the captured screen's progress
 * (the result itself is not used) and always returns TRUE.
 */
public final class OnboardingWelcomeFunction implements Function1 {
  public final OnboardingWelcome welcome;

  public OnboardingWelcomeFunction(OnboardingWelcome welcome) {
    this.welcome = welcome;
  }

  @Override
  public final Object invoke(Object value) {
    welcome.setMainProgressVisibility(View.GONE);
    return Boolean.TRUE;
  }
}
