/*
 * Passes a Throwable to WebViewAppBridgeExtKt.ignoreThrowable through a one-argument function and
 * returns whatever that call returns.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class ErrorHandlerFunction implements Function1 {
    public ErrorHandlerFunction() {
    }

    public ErrorHandlerFunction(int i) {
    }
    
    @Override
    public final Object invoke(Object t) {
        return WebViewAppBridgeExtKt.ignoreThrowable((Throwable) t);
    }
}
