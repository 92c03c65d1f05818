package io.ktor.client.request.forms;

import kotlin.Unit;

public final class o_2 implements kotlin.jvm.functions.Function0 {
    public o_2() {}

    public o_2(int i) {}

    @Override
    public final Object invoke() {
        // Each call returns the same shared value Unit.INSTANCE and creates nothing new.
        return Unit.INSTANCE;
    }
}
