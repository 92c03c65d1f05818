/*
 * Long-click listener that shows the captured text through LongClickUtils.showToastOnView,
 * anchored on the captured view rather than the view passed in.
 */
package com.dorderio.core.util;

public final class ViewTextLongClickListener implements android.view.View.OnLongClickListener {
    public final android.view.View view;
    public final java.lang.CharSequence text;

    public ViewTextLongClickListener(android.view.View view, java.lang.CharSequence text) {
        this.view = view;
        this.text = text;
    }

    @Override
    public final boolean onLongClick(android.view.View it) {
        android.view.View anchor = this.view;
        java.lang.CharSequence text = this.text;
        // The boolean from showToastOnView is returned unchanged and tells Android whether the
        // long click was consumed.
        return com.dorderio.core.util.LongClickUtils.showToastOnView(anchor, text);
    }
}
