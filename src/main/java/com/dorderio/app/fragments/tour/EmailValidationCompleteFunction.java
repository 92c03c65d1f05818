/*
 * Bound to one SetupEmailValidation, it casts its argument to ApiResult and hands both to
 * SetupEmailValidation.onValidationResult. It then returns Boolean.TRUE regardless of the result.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.network.ApiResult;

import kotlin.jvm.functions.Function1;

public final class EmailValidationCompleteFunction implements Function1 {
  public final SetupEmailValidation validation;

  public EmailValidationCompleteFunction(SetupEmailValidation validation) {
    this.validation = validation;
  }

  @Override
  public final Object invoke(Object value) {
    SetupEmailValidation.onValidationResult(validation, (ApiResult) value);
    return Boolean.TRUE;
  }
}
