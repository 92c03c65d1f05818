/*
 * Stateless callback that casts its argument to String and returns UtilsKt.handleString for it;
 * other types throw ClassCastException.
 */
package com.dorderio.app.utilities;

import kotlin.jvm.functions.Function1;

public final class UtilsQ0StringHandler implements Function1 {
    public UtilsQ0StringHandler() {
    }

    public UtilsQ0StringHandler(int i) {
    }

    @Override
    public final Object invoke(Object obj) {
        return UtilsKt.handleString((String) obj);
    }}
