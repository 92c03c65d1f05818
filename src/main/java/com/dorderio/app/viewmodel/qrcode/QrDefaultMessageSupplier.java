/*
 * A no-argument function that returns QrViewField.defaultMessage() on each call; the int
 * constructor's argument is unused.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function0;

public final class QrDefaultMessageSupplier implements Function0 {
  public QrDefaultMessageSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultMessage();
  }

  public QrDefaultMessageSupplier(int i) {
  }
}
