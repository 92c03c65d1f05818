package com.dorderio.app.viewmodel.qrcode;

import yb.a_2;

/**
 * Returns the current default phone on every invocation; the int constructor ignores its argument.
 */
public final class QrDefaultPhoneSupplier implements a_2 {
  public QrDefaultPhoneSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultPhone();
  }

  public QrDefaultPhoneSupplier(int i) {
  }
}
