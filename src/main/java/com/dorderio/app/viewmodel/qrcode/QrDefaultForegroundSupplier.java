package com.dorderio.app.viewmodel.qrcode;

import yb.a_2;

/**
 * The accessor's result is discarded, and invoke() always returns the string "-16777216".
 */
public final class QrDefaultForegroundSupplier implements a_2 {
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
