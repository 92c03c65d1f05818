/*
 * Captures a body at construction and returns that same reference on every invoke, doing no other
 * work.
 */
package io.ktor.client.plugins.observer;

import kotlin.jvm.functions.Function0;

public final class e_2 implements Function0 {
    public final io.ktor.utils.io.h_2 a;

    public e_2(io.ktor.utils.io.h_2 body) {
        this.a = body;
    }

    @Override
    public final Object invoke() {
        return this.a;
    }
}
