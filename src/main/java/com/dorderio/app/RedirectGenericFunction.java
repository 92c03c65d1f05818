/*
 * One-argument function that casts its input to AlertBuilder and returns
 * RedirectActivity$redirectGeneric$29.configureDialog's result for that builder.
 */
package com.dorderio.app;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final class RedirectGenericFunction implements Function1 {
    public RedirectGenericFunction() {
    }

    public RedirectGenericFunction(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return RedirectActivity$redirectGeneric$29.configureDialog((AlertBuilder) obj);
    }
}
