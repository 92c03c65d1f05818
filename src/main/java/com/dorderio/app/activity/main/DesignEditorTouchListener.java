/*
 * Forwards every touch on the attached view, together with the captured activity, to
 * DesignEditorActivity.onEditorTouch.
 */
package com.dorderio.app.activity.main;

import android.view.MotionEvent;
import android.view.View;

public final class DesignEditorTouchListener implements View.OnTouchListener {
    public final DesignEditorActivity this$0;
    
    public DesignEditorTouchListener(DesignEditorActivity $receiver) {
        this.this$0 = $receiver;
    }
    
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        DesignEditorActivity.onEditorTouch(this.this$0, view, event);
        // Returning true marks each event as consumed, so the view's own onTouchEvent is not
        // called for it.
        return true;
    }
}
