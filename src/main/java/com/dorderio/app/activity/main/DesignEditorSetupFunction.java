/*
 * Wraps DesignEditorActivity.setupEditor as a one-argument function; the argument is cast to
 * DesignEditorActivity and the result is returned as is.
 */
package com.dorderio.app.activity.main;

import kotlin.jvm.functions.Function1;

public final class DesignEditorSetupFunction implements Function1 {
    public DesignEditorSetupFunction() {
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return DesignEditorActivity.setupEditor((DesignEditorActivity) obj);
    }

    public DesignEditorSetupFunction(int i) {
    }
}
