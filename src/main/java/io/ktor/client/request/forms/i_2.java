package io.ktor.client.request.forms;

import kotlin.Unit;

public final class i_2 implements kotlin.jvm.functions.Function0 {
    public i_2() {}

    public i_2(int i) {}

    @Override
    public final Object invoke() {
        // Each call returns the same shared value Unit.INSTANCE and creates nothing new.
        return Unit.INSTANCE;
    }
}
