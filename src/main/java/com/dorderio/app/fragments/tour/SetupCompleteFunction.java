/*
 * Bound to one SetupSummary, it casts its argument to ApiResult and passes both to
 * SetupSummary.onSetupResult, then always returns Boolean.TRUE.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResult;

import kotlin.jvm.functions.Function1;

public final class SetupCompleteFunction implements Function1 {
  public final SetupSummary summary;

  public SetupCompleteFunction(SetupSummary summary) {
    this.summary = summary;
  }

  @Override
  public final Object invoke(Object value) {
    SetupSummary.onSetupResult(summary, (ApiResult) value);
    return Boolean.TRUE;
  }
}
