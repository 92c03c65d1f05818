/*
 * A no-argument function that returns QrViewField.defaultUrl() on each call; the int constructor's
 * argument is unused.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function0;

public final class QrDefaultUrlSupplier implements Function0 {
  public QrDefaultUrlSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultUrl();
  }

  public QrDefaultUrlSupplier(int i) {
  }
}
