/*
 * Touch listener bound to one FormatOrder row holder and its fragment, forwarding each touch on
 * the view to FormatOrder.ViewHolder.onDragHandleTouch.
 */
package com.dorderio.app.fragments.create;

import android.view.MotionEvent;
import android.view.View;

public final class DragHandleTouchListener implements View.OnTouchListener {
    public final FormatOrder.ViewHolder $holder;
    public final FormatOrder $this_setUpViewHolder;

    public DragHandleTouchListener(FormatOrder.ViewHolder holder, FormatOrder formatOrder) {
        this.$holder = holder;
        this.$this_setUpViewHolder = formatOrder;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        FormatOrder.ViewHolder.onDragHandleTouch(this.$holder, this.$this_setUpViewHolder, v, event);
        // Returning true consumes every event, so the view's own touch handling is skipped.
        return true;
    }
}
