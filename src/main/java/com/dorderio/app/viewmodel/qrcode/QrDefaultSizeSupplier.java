/*
 * A no-argument function that calls QrViewField.defaultSize(), ignores its result and returns the
 * fixed string "1"; the int constructor is unused.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function0;

public final class QrDefaultSizeSupplier implements Function0 {
  public QrDefaultSizeSupplier() {
  }

  @Override
  public final Object invoke() {
    QrViewField.defaultSize();
    return "1";
  }

  public QrDefaultSizeSupplier(int i) {
  }
}
