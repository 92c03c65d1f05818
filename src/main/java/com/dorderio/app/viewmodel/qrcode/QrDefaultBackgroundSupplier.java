package com.dorderio.app.viewmodel.qrcode;

import yb.a_2;

/**
 * Calls the default accessor but returns the fixed string "-1" rather than its result.
 */
public final class QrDefaultBackgroundSupplier implements a_2 {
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
