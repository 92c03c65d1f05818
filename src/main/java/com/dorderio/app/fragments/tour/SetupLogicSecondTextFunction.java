/*
 * Casts its argument to Editable and returns the result of SetupLogic.onSecondTextChanged for it;
 * the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

import android.text.Editable;

import kotlin.jvm.functions.Function1;

public final class SetupLogicSecondTextFunction implements Function1 {
  public SetupLogicSecondTextFunction() {}

  @Override
  public final Object invoke(Object value) {
    return SetupLogic.onSecondTextChanged((Editable) value);
  }

  public SetupLogicSecondTextFunction(int i) {}
}
