/*
 * A Kotlin no-argument function that, when invoked, returns whatever
 * DigitalCardViewModel.getUploadFolder() yields; the int constructor ignores its argument.
 */
package com.dorderio.app.viewmodel.businesscard;

import kotlin.jvm.functions.Function0;

public final class DigitalCardViewModelInitializer implements Function0 {
  public DigitalCardViewModelInitializer() {
  }

  @Override
  public final Object invoke() {
    return DigitalCardViewModel.getUploadFolder();
  }

  public DigitalCardViewModelInitializer(int i) {
  }
}
