/*
 * Each call runs UsageKt.trackUsage() for its side effect and then returns Boolean.TRUE; the int
 * constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.utilities.UsageKt;

public final class UsageTrackerProvider implements kotlin.jvm.functions.Function0 {
  public UsageTrackerProvider() {}

  @Override
  public final Object invoke() {
    UsageKt.trackUsage();
    return Boolean.TRUE;
  }

  public UsageTrackerProvider(int i) {}
}
