/*
 * Kotlin one-argument function that casts its input to AlertBuilder and returns FontSpec.Rc's
 * result; any other argument type throws ClassCastException.
 */
package com.dorderio.app.widget;

import com.dorderio.core.util.AlertBuilder;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class ContentItemHandler implements Function1 {
    public ContentItemHandler() {
    }

    public /* synthetic */ ContentItemHandler(int i) {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        AlertBuilder alert = (AlertBuilder) obj;
        return FontSpec.Rc(alert);
    }
}
