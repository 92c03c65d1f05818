/*
 * Takes any argument, ignores it and returns Unit.INSTANCE, so calling it has no effect; the int
 * constructor is equivalent.
 */
package com.dorderio.app.fragments.template;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TemplatesDialogDismissFunction implements Function1 {
  public TemplatesDialogDismissFunction() {}

  @Override
  public final Object invoke(Object value) {
    return Unit.INSTANCE;
  }

  public TemplatesDialogDismissFunction(int i) {}
}
