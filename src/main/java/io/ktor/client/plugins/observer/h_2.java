/*
 * Adapts ResponseObserverKt.a to a stateless Function1 and returns whatever that call yields.
 */
package io.ktor.client.plugins.observer;

import kotlin.jvm.functions.Function1;

public final class h_2 implements Function1 {
    public h_2() {}

    @Override
    public final Object invoke(Object value) {
        // The argument is cast to d_2 first, so a value of another type throws ClassCastException.
        return ResponseObserverKt.a((io.ktor.client.plugins.api.d_2) value);
    }

    public h_2(int i) {}
}
