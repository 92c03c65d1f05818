/*
 * A no-argument function that calls QrViewField.defaultBackground(), ignores its result and
 * returns the fixed string "-1"; the int constructor ignores its argument.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function0;

public final class QrDefaultBackgroundSupplier implements Function0 {
  public QrDefaultBackgroundSupplier() {
  }

  @Override
  public final Object invoke() {
    QrViewField.defaultBackground();
    return "-1";
  }

  public QrDefaultBackgroundSupplier(int i) {
  }
}
