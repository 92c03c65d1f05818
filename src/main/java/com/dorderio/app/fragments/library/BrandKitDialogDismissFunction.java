/*
 * Casts its argument to DialogInterface and returns the result of
 * BrandKitElements.onDialogDismissed for it; the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.library;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class BrandKitDialogDismissFunction implements Function1 {
  public BrandKitDialogDismissFunction() {}

  @Override
  public final Object invoke(Object value) {
    return BrandKitElements.onDialogDismissed((DialogInterface) value);
  }

  public BrandKitDialogDismissFunction(int i) {}
}
