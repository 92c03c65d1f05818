/*
 * Casts its argument to SizeHolder and returns the result of Templates.deleteSize for it; any
 * other argument type throws ClassCastException.
 */
package com.dorderio.app.fragments.template;

import com.dorderio.app.model.SizeHolder;

import kotlin.jvm.functions.Function1;

public final class TemplatesDeleteFunction implements Function1 {
  public TemplatesDeleteFunction() {}

  @Override
  public final Object invoke(Object value) {
    return Templates.deleteSize((SizeHolder) value);
  }

  public TemplatesDeleteFunction(int i) {}
}
