/*
 * A no-argument function that calls QrViewField.defaultForeground(), ignores its result and
 * returns the fixed string "-16777216"; the int constructor ignores its argument.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function0;

public final class QrDefaultForegroundSupplier implements Function0 {
  public QrDefaultForegroundSupplier() {
  }

  @Override
  public final Object invoke() {
    QrViewField.defaultForeground();
    return "-16777216";
  }

  public QrDefaultForegroundSupplier(int i) {
  }
}
