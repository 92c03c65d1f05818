/*
 * Stateless dialog button listener that forwards the dialog and clicked button code unchanged to
 * OnboardingConfirmation.onPositiveClick; the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

public final class OnboardingPositiveClickListener implements DialogInterface.OnClickListener {
  public OnboardingPositiveClickListener() {}

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    OnboardingConfirmation.onPositiveClick(dialog, which);
  }

  public OnboardingPositiveClickListener(int i) {}
}
