package com.dorderio.app.viewmodel.qrcode;

import yb.a_2;

/**
 * Reads the default text again on every invocation. The int constructor behaves like the
 * no-argument one.
 */
public final class QrDefaultTextSupplier implements a_2 {
  public QrDefaultTextSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultText();
  }

  public QrDefaultTextSupplier(int i) {
  }
}
