/*
 * Holds one body from construction; each invoke passes it to b_2.s and then returns that same
 * object.
 */
package io.ktor.client.plugins.observer;

import kotlin.jvm.functions.Function0;

public final class a_2 implements Function0 {
    public final io.ktor.utils.io.h_2 a;

    public a_2(io.ktor.utils.io.h_2 body) {
        this.a = body;
    }

    @Override
    public final Object invoke() {
        io.ktor.utils.io.h_2 body = this.a;
        // This runs on every invoke, not once, and if it throws the body is not returned.
        b_2.s(body);
        return body;
    }
}
