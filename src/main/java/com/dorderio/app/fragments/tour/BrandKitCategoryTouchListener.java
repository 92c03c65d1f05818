/*
 * Touch listener bound to one BrandKitCompanyCategory. It hands every touch, with its view and
 * event, to onCategoryTouch, then returns true so the view treats the event as consumed.
 */
package com.dorderio.app.fragments.tour;

import android.view.MotionEvent;
import android.view.View;

public final class BrandKitCategoryTouchListener implements View.OnTouchListener {
  public final BrandKitCompanyCategory category;

  public BrandKitCategoryTouchListener(BrandKitCompanyCategory category) {
    this.category = category;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent motionEvent) {
    BrandKitCompanyCategory.onCategoryTouch(category, view, motionEvent);
    return true;
  }
}
