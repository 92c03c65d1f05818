/*
 * A stateless supplier that returns OrderPrintProofActivity.getNonSpaceRegexStatic(), so that
 * static value can be obtained through a Kotlin no-argument function.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function0;

public final class OrderPrintProofAction implements Function0 {
    public OrderPrintProofAction() {}

    @Override
    public final Object invoke() {
        return OrderPrintProofActivity.getNonSpaceRegexStatic();
    }

    public OrderPrintProofAction(int i) {}
}
