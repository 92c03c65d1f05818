/*
 * Casts its argument to UserType and returns the result of OnboardingWelcome.onUserTypeSelected
 * for it; the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.model.UserType;

import kotlin.jvm.functions.Function1;

public final class OnboardingUserTypeFunction implements Function1 {
  public OnboardingUserTypeFunction() {}

  @Override
  public final Object invoke(Object value) {
    return OnboardingWelcome.onUserTypeSelected((UserType) value);
  }

  public OnboardingUserTypeFunction(int i) {}
}
