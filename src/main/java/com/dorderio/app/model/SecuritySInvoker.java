/*
 * Runs SecurityAction.runCheck when invoked, then returns Boolean.FALSE, a fixed result that does
 * not depend on that call.
 */
package com.dorderio.app.model;

import kotlin.jvm.functions.Function0;

public final class SecuritySInvoker implements Function0 {
    public SecuritySInvoker() {}

    @Override
    public final Object invoke() {
        SecurityAction.runCheck();
        return java.lang.Boolean.FALSE;
    }

    public SecuritySInvoker(int i) {}
}
