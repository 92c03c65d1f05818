/*
 * A no-argument function that returns QrViewField.defaultEmail() on each call; the int
 * constructor's argument is unused.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function0;

public final class QrDefaultEmailSupplier implements Function0 {
  public QrDefaultEmailSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultEmail();
  }

  public QrDefaultEmailSupplier(int i) {
  }
}
