/*
 * Zero-argument function that returns DesignEditorActivity.getEmptyResult each time it is invoked;
 * it has no fields, so instances are interchangeable.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function0;

public final class DesignEditorNoArgFunction implements Function0 {
    public DesignEditorNoArgFunction() {
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return DesignEditorActivity.getEmptyResult();
    }

    public DesignEditorNoArgFunction(int i) {
    }
}
