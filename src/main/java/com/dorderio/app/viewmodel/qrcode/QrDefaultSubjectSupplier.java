package com.dorderio.app.viewmodel.qrcode;

import yb.a_2;

/**
 * Returns the current default subject on every invocation; the int constructor ignores its
 * argument.
 */
public final class QrDefaultSubjectSupplier implements a_2 {
  public QrDefaultSubjectSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultSubject();
  }

  public QrDefaultSubjectSupplier(int i) {
  }
}
