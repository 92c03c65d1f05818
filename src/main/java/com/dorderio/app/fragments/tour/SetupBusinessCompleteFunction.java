/*
 * Bound to one SetupBusiness, it casts its argument to ApiResult and passes both to
 * SetupBusiness.onSetupResult, then always returns Boolean.TRUE.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResult;

import kotlin.jvm.functions.Function1;

public final class SetupBusinessCompleteFunction implements Function1 {
  public final SetupBusiness setup;

  public SetupBusinessCompleteFunction(SetupBusiness setup) {
    this.setup = setup;
  }

  @Override
  public final Object invoke(Object value) {
    SetupBusiness.onSetupResult(setup, (ApiResult) value);
    return Boolean.TRUE;
  }
}
