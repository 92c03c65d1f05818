package com.dorderio.app.viewmodel.qrcode;

import yb.a_2;

/**
 * Returns the current default company on every invocation; the int constructor ignores its
 * argument.
 */
public final class QrDefaultCompanySupplier implements a_2 {
  public QrDefaultCompanySupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultCompany();
  }

  public QrDefaultCompanySupplier(int i) {
  }
}
