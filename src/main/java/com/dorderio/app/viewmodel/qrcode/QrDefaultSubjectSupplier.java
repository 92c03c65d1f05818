/*
 * A no-argument function that returns QrViewField.defaultSubject() on each call; the int
 * constructor's argument is unused.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function0;

public final class QrDefaultSubjectSupplier implements Function0 {
  public QrDefaultSubjectSupplier() {
  }

  @Override
  public final Object invoke() {
    return QrViewField.defaultSubject();
  }

  public QrDefaultSubjectSupplier(int i) {
  }
}
