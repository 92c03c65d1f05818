/*
 * Passes the argument, cast to ProjectActionHandlerA, to e_2.t and returns that result; neither
 * constructor keeps any state.
 */
package io.ktor.client.request.forms;

import actions.ProjectActionHandlerA;

import kotlin.jvm.functions.Function1;

public final class d_2 implements Function1 {
    public d_2() {}

    public d_2(int i) {}

    @Override
    public final Object invoke(final Object value) {
        return e_2.t((ProjectActionHandlerA) value);
    }
}
