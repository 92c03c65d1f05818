/*
 * Click listener that dismisses the AccountSetupDialog it was built with, whichever view was
 * clicked.
 */
package com.dorderio.app.fragments.tour;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
  public final AccountSetupDialog dialog;

  public DismissClickListener(AccountSetupDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    dialog.dismiss();
  }
}
