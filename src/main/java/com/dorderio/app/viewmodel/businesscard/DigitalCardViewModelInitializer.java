package com.dorderio.app.viewmodel.businesscard;

import yb.a_2;

/**
 * The int constructor ignores its argument, so both constructors build the same object.
 */
public final class DigitalCardViewModelInitializer implements a_2 {
  public DigitalCardViewModelInitializer() {
  }

  @Override
  public final Object invoke() {
    return DigitalCardViewModel.getUploadFolder();
  }

  public DigitalCardViewModelInitializer(int i) {
  }
}
