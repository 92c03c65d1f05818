/*
 * Bound to one SetupLogic, it casts its argument to ApiResult and passes both to
 * SetupLogic.onLogicResult, then returns Boolean.TRUE regardless of the result.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResult;

import kotlin.jvm.functions.Function1;

public final class SetupLogicFunction implements Function1 {
  public final SetupLogic logic;

  public SetupLogicFunction(SetupLogic logic) {
    this.logic = logic;
  }

  @Override
  public final Object invoke(Object value) {
    SetupLogic.onLogicResult(logic, (ApiResult) value);
    return Boolean.TRUE;
  }
}
