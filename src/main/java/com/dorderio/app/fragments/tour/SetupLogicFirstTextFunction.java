/*
 * Casts its argument to Editable and returns the result of SetupLogic.onFirstTextChanged for it;
 * the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

import android.text.Editable;

import kotlin.jvm.functions.Function1;

public final class SetupLogicFirstTextFunction implements Function1 {
  public SetupLogicFirstTextFunction() {}

  @Override
  public final Object invoke(Object value) {
    return SetupLogic.onFirstTextChanged((Editable) value);
  }

  public SetupLogicFirstTextFunction(int i) {}
}
