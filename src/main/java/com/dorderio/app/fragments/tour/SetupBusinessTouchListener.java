/*
 * Touch listener bound to one SetupBusiness. It passes each touch to SetupBusiness.onFieldTouch
 * and returns true, consuming the event.
 */
package com.dorderio.app.fragments.tour;

import android.view.MotionEvent;
import android.view.View;

public final class SetupBusinessTouchListener implements View.OnTouchListener {
  public final SetupBusiness setup;

  public SetupBusinessTouchListener(SetupBusiness setup) {
    this.setup = setup;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent motionEvent) {
    SetupBusiness.onFieldTouch(setup, view, motionEvent);
    return true;
  }
}
