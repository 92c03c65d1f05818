/*
 * A no-argument function that returns QrViewField.defaultName() on each call; the int
 * constructor's argument is unused.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function0;

public final class QrDefaultNameSupplier implements Function0 {
  public QrDefaultNameSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultName();
  }

  public QrDefaultNameSupplier(int i) {
  }
}
