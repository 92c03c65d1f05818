/*
 * Casts its argument to FormatSection and returns the result of the static mapFormat helper called
 * in invoke; the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.model.FormatSection;

import kotlin.jvm.functions.Function1;

public final class SetupFormatsEventFunction implements Function1 {
  public SetupFormatsEventFunction() {}

  @Override
  public final Object invoke(Object value) {
    return SetupFormats$onEventMainThread$1.mapFormat((FormatSection) value);
  }

  public SetupFormatsEventFunction(int i) {}
}
