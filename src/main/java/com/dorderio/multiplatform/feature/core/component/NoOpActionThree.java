/*
 * A do-nothing Function0: invoke has no side effect and returns Unit.INSTANCE every time.
 */
package com.dorderio.multiplatform.feature.core.component;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class NoOpActionThree implements Function0 {
    public NoOpActionThree() {}

    @Override
    public final Object invoke() {
        return Unit.INSTANCE;
    }

    public NoOpActionThree(int i) {}
}
