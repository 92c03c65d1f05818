/*
 * Stateless callback that casts its argument to p and returns UtilsKt.handleTextMatch for it;
 * other types throw ClassCastException.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function1;
import kotlin.text.p;

public final class UtilsMTextHandler implements Function1 {
    public UtilsMTextHandler() {
    }

    public UtilsMTextHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return UtilsKt.handleTextMatch((p) obj);
    }}
