/*
 * Receives a value from a WebView ValueCallback and casts it to String, so a non-String value
 * throws ClassCastException; the method performs no other step.
 */
package com.dorderio.app.activity.main;

import android.webkit.ValueCallback;

public final class ValueCallbackStringHandler implements ValueCallback {
    public ValueCallbackStringHandler() {
    }

    public ValueCallbackStringHandler(int i) {
    }
    
    @Override
    public final void onReceiveValue(Object o) {
        String str = (String) o;
    }
}
