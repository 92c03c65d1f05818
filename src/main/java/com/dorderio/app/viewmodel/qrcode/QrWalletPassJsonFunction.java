/*
 * A one-argument function that casts its input to String and returns
 * QrViewModel$createWalletPassJsonObject$2.withUrlLabel applied to it; a non-String argument
 * throws ClassCastException.
 */
package com.dorderio.app.viewmodel.qrcode;

import kotlin.jvm.functions.Function1;

public final class QrWalletPassJsonFunction implements Function1 {
  public QrWalletPassJsonFunction() {
  }

  @Override
  public final Object invoke(Object p0) {
    return QrViewModel$createWalletPassJsonObject$2.withUrlLabel((java.lang.String)p0);
  }

  public QrWalletPassJsonFunction(int i) {
  }
}
