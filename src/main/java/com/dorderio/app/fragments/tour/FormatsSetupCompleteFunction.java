/*
 * Bound to one AccountSetupStep, it casts its argument to ApiResult and passes both to
 * AccountSetupStep.onSetupResult, then always returns Boolean.TRUE.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResult;

import kotlin.jvm.functions.Function1;

public final class FormatsSetupCompleteFunction implements Function1 {
  public final AccountSetupStep step;

  public FormatsSetupCompleteFunction(AccountSetupStep step) {
    this.step = step;
  }

  @Override
  public final Object invoke(Object value) {
    AccountSetupStep.onSetupResult(step, (ApiResult) value);
    return Boolean.TRUE;
  }
}
