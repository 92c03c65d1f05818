package com.dorderio.app.viewmodel.qrcode;

import yb.a_2;

/**
 * Returns the current default title on every invocation; the int constructor ignores its argument.
 */
public final class QrDefaultTitleSupplier implements a_2 {
  public QrDefaultTitleSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultTitle();
  }

  public QrDefaultTitleSupplier(int i) {
  }
}
