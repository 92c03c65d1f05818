/*
 * Runs SecurityAction.runAction when invoked, then returns Boolean.FALSE, a fixed result that does
 * not depend on that call.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class SecurityRInvoker implements Function0 {
    public SecurityRInvoker() {}

    @Override
    public final Object invoke() {
        SecurityAction.runAction();
        return java.lang.Boolean.FALSE;
    }

    public SecurityRInvoker(int i) {}
}
