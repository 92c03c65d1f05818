/*
 * A no-argument function that returns QrViewField.defaultTitle() on each call; the int
 * constructor's argument is unused.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function0;

public final class QrDefaultTitleSupplier implements Function0 {
  public QrDefaultTitleSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultTitle();
  }

  public QrDefaultTitleSupplier(int i) {
  }
}
