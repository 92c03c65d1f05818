/*
 * Calls loadAdImage on its first argument, a MoreAppsTour, only when the Boolean second argument
 * is true; it always returns Unit.
 */
package com.dorderio.app.fragments.tour;

import kotlin.Unit;

public final class MoreAppsTourToggleFunction implements kotlin.jvm.functions.Function2 {
  public MoreAppsTourToggleFunction() {}

  @Override
  public final Object invoke(Object first, Object second) {
    if ((Boolean) second) ((MoreAppsTour) first).loadAdImage();
    return Unit.INSTANCE;
  }

  public MoreAppsTourToggleFunction(int i) {}
}
