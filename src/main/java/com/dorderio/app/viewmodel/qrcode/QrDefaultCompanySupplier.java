/*
 * A no-argument function that returns QrViewField.defaultCompany() on each call; the int
 * constructor's argument is unused.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function0;

public final class QrDefaultCompanySupplier implements Function0 {
  public QrDefaultCompanySupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultCompany();
  }

  public QrDefaultCompanySupplier(int i) {
  }
}
