/*
 * Casts the argument to JSONObject, passes it to OrderPrintProofActivity.handleJson and returns
 * that result unchanged.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class OrderPrintProofJsonHandler implements Function1 {
    public OrderPrintProofJsonHandler() {}

    @Override
    public final Object invoke(Object any) {
        return OrderPrintProofActivity.handleJson((JSONObject) any);
    }

    public OrderPrintProofJsonHandler(int i) {}
}
