package com.dorderio.app.fragments.tour;

/**
 * Two-argument callback that expects a MoreAppsTour and a Boolean, in that order.
 */
public final class MoreAppsTourToggleFunction implements kotlin.jvm.functions.Function2 {
  public MoreAppsTourToggleFunction() {}

  @Override
  public final Object invoke(Object first, Object second) {
    return MoreAppsTour.onToggle((MoreAppsTour) first, (Boolean) second);
  }

  public MoreAppsTourToggleFunction(int i) {}
}
