/*
 * A one-argument function that casts its input to DialogInterface and returns the result of
 * QrViewModel.onDialogDismissed; any other argument type throws ClassCastException.
 */
package com.dorderio.app.viewmodel.qrcode;

import android.content.DialogInterface;

import kotlin.jvm.functions.Function1;

public final class QrDialogActionHandler implements Function1 {
  public QrDialogActionHandler() {
  }

  @Override
  public final Object invoke(Object p0) {
    return QrViewModel.onDialogDismissed((DialogInterface)p0);
  }

  public QrDialogActionHandler(int i) {
  }
}
