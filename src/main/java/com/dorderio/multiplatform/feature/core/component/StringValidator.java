/*
 * A Function1 that casts its argument to String and returns whatever InputFieldKt.ignoreText gives
 * back for it.
 */
package com.dorderio.multiplatform.feature.core.component;

import kotlin.jvm.functions.Function1;

public final class StringValidator implements Function1 {
    public StringValidator() {}

    @Override
    public final Object invoke(Object text) {
        return InputFieldKt.ignoreText((String) text);
    }

    public StringValidator(int i) {}
}
