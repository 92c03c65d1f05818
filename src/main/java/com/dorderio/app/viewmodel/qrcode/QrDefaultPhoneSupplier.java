/*
 * A no-argument function that returns QrViewField.defaultPhone() on each call; the int
 * constructor's argument is unused.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function0;

public final class QrDefaultPhoneSupplier implements Function0 {
  public QrDefaultPhoneSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultPhone();
  }

  public QrDefaultPhoneSupplier(int i) {
  }
}
