/*
 * Casts its argument to QrViewField and returns the result of the static renderField helper called
 * in invoke; it holds no state.
 */
package com.dorderio.app.fragments.tour;

import com.dorderio.app.viewmodel.qrcode.QrViewField;

import kotlin.jvm.functions.Function1;

public final class QrFieldsRenderFunction implements Function1 {
  public QrFieldsRenderFunction() {}

  @Override
  public final Object invoke(Object value) {
    return QrFields$renderState$2.renderField((QrViewField) value);
  }

  public QrFieldsRenderFunction(int i) {}
}
