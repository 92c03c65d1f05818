/*
 * A Function0 whose invoke does nothing and returns Unit.INSTANCE, for slots that need a callback.
 */
package com.dorderio.multiplatform.feature.core.component;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class NoOpAction implements Function0 {
    public NoOpAction() {}

    @Override
    public final Object invoke() {
        return Unit.INSTANCE;
    }

    public NoOpAction(int i) {}
}
