/*
 * A no-argument function that returns QrViewField.defaultText() on each call; the int
 * constructor's argument is unused.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function0;

public final class QrDefaultTextSupplier implements Function0 {
  public QrDefaultTextSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultText();
  }

  public QrDefaultTextSupplier(int i) {
  }
}
