/*
 * Bound to one AccountSetupBase, it casts its argument to ApiResult and passes both to
 * AccountSetupBase.DefaultImpls.onSetupResult. It then returns Boolean.TRUE whatever that call
 * did.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResult;

import kotlin.jvm.functions.Function1;

public final class AccountSetupSuccessFunction implements Function1 {
  public final AccountSetupBase setup;

  public AccountSetupSuccessFunction(AccountSetupBase setup) {
    this.setup = setup;
  }

  @Override
  public final Object invoke(Object value) {
    AccountSetupBase.DefaultImpls.onSetupResult(setup, (ApiResult) value);
    return Boolean.TRUE;
  }
}
