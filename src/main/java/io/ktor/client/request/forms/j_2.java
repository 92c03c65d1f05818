package io.ktor.client.request.forms;

import kotlin.c2_2;

public final class j_2 implements callbacks.ViewProvider {
    public j_2() {}

    public j_2(int i) {}

    @Override
    public final Object invoke() {
        // Each call returns the same shared value c2_2.a and creates nothing new.
        return c2_2.a;
    }
}
