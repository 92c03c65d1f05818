package com.dorderio.app.viewmodel.qrcode;

import yb.a_2;

/**
 * Returns the current default name on every invocation; the int constructor ignores its argument.
 */
public final class QrDefaultNameSupplier implements a_2 {
  public QrDefaultNameSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultName();
  }

  public QrDefaultNameSupplier(int i) {
  }
}
