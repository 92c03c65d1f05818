/*
 * Stateless dialog button listener that forwards the dialog and button code unchanged to
 * SetupLogic.onNegativeClick; the int constructor ignores its argument.
 */
package com.dorderio.app.fragments.tour;

import android.content.DialogInterface;

public final class LogicNegativeClickListener implements DialogInterface.OnClickListener {
  public LogicNegativeClickListener() {}

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    SetupLogic.onNegativeClick(dialog, which);
  }

  public LogicNegativeClickListener(int i) {}
}
