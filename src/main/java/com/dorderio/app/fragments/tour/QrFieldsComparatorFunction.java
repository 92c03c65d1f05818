/*
 * Two-argument comparison that casts both arguments to QrViewState and returns
 * QrFields.isSameState for the pair; it holds no state.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.viewmodel.qrcode.QrViewState;

public final class QrFieldsComparatorFunction implements kotlin.jvm.functions.Function2 {
  public QrFieldsComparatorFunction() {}

  @Override
  public final Object invoke(Object first, Object second) {
    return QrFields.isSameState((QrViewState) first, (QrViewState) second);
  }

  public QrFieldsComparatorFunction(int i) {}
}
