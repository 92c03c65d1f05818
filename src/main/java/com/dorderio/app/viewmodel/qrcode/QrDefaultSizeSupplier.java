package com.dorderio.app.viewmodel.qrcode;

import yb.a_2;

/**
 * Always returns the string "1"; the value from the accessor call is not used.
 */
public final class QrDefaultSizeSupplier implements a_2 {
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
