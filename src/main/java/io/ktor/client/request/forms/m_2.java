/*
 * Keeps the body as given and encodes it through FormEncoder.encode on each invoke, so a body that
 * is not a b0_2 fails only then.
 */
package io.ktor.client.request.forms;

import kotlinx.io.b0_2;

public final class m_2 implements kotlin.jvm.functions.Function0 {
    public final Object a;

    public m_2(Object body) {
        this.a = body;
    }

    @Override
    public final Object invoke() {
        return encoding.FormEncoder.encode((b0_2) this.a);
    }
}
