package com.dorderio.app.viewmodel.qrcode;

import yb.a_2;

/**
 * Returns the current default message on every invocation; the int constructor ignores its
 * argument.
 */
public final class QrDefaultMessageSupplier implements a_2 {
  public QrDefaultMessageSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultMessage();
  }

  public QrDefaultMessageSupplier(int i) {
  }
}
