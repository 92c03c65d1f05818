/*
 * Touch listener bound to one QrFields.TextFieldViewHolder. It passes every touch, with its view
 * and event, to onFieldTouch, then returns true so the view treats the event as consumed.
 */
package com.dorderio.app.fragments.tour;

import android.view.MotionEvent;
import android.view.View;

public final class QrTextFieldTouchListener implements View.OnTouchListener {
  public final QrFields.TextFieldViewHolder viewHolder;

  public QrTextFieldTouchListener(QrFields.TextFieldViewHolder viewHolder) {
    this.viewHolder = viewHolder;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent motionEvent) {
    QrFields.TextFieldViewHolder.onFieldTouch(viewHolder, view, motionEvent);
    return true;
  }
}
