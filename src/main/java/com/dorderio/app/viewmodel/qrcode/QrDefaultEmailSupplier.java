package com.dorderio.app.viewmodel.qrcode;

import yb.a_2;

/**
 * Returns the current default email on every invocation; the int constructor ignores its argument.
 */
public final class QrDefaultEmailSupplier implements a_2 {
  public QrDefaultEmailSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultEmail();
  }

  public QrDefaultEmailSupplier(int i) {
  }
}
