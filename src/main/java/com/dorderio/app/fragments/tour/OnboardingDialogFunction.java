/*
 * Casts its argument to DialogInterface and returns the result of OnboardingPrompt.onDialogClosed
 * for it; the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class OnboardingDialogFunction implements Function1 {
  public OnboardingDialogFunction() {}

  @Override
  public final Object invoke(Object value) {
    return OnboardingPrompt.onDialogClosed((DialogInterface) value);
  }

  public OnboardingDialogFunction(int i) {}
}
