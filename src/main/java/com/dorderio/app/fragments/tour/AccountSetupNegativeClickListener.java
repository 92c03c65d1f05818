/*
 * Dialog button listener that forwards the dialog and the clicked button's code unchanged to
 * AccountSetupStep.onNegativeClick; it keeps no state.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

public final class AccountSetupNegativeClickListener implements DialogInterface.OnClickListener {
  public AccountSetupNegativeClickListener() {}

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    AccountSetupStep.onNegativeClick(dialog, which);
  }

  public AccountSetupNegativeClickListener(int i) {}
}
