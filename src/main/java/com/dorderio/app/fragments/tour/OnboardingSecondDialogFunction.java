/*
 * Casts its argument to DialogInterface and returns the result of
 * OnboardingPrompt.onSecondDialogClosed for it; the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class OnboardingSecondDialogFunction implements Function1 {
  public OnboardingSecondDialogFunction() {}

  @Override
  public final Object invoke(Object value) {
    return OnboardingPrompt.onSecondDialogClosed((DialogInterface) value);
  }

  public OnboardingSecondDialogFunction(int i) {}
}
